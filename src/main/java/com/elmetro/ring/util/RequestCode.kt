/*
 * Holds one shared key string and a set of Int request codes, each starting at the digits that
 * follow "code" in its own name, so a longer code such as 2311 extends the digits of a shorter one
 * such as 231. Every member is a var on a singleton, so a reassignment made anywhere is seen by
 * every reader.
 */
package com.elmetro.ring.util

object RequestCode {

    @JvmField
    val instance = this

    var keyName = "request_code"


    var code11: Int = 11

    var code22: Int = 22
    var code221: Int = 221
    var code222: Int = 222

    var code23: Int = 23
    var code231: Int = 231
    var code2311: Int = 2311
    var code232: Int = 232
    var code2321: Int = 2321
    var code233: Int = 233
    var code234: Int = 234

    var code24: Int = 24
    var code241: Int = 241

    var code25: Int = 25

    var code26: Int = 26
    var code251: Int = 251

    var code27: Int = 27

    var code28: Int = 28

    var code30: Int = 30
    var code301: Int = 301
    var code302: Int = 302
    var code303: Int = 303
    var code304: Int = 304
    var code305: Int = 305
    var code306: Int = 306
    var code307: Int = 307
    var code308: Int = 308
    var code309: Int = 309
    var code3010: Int = 3010
    var code3011: Int = 3011

    var code31: Int = 31
    var code311: Int = 311
    var code312: Int = 312
    var code313: Int = 313
    var code314: Int = 314
    var code315: Int = 315
    var code316: Int = 316
    var code317: Int = 317
    var code318: Int = 318
    var code319: Int = 319
    var code3110: Int = 3110
    var code3111: Int = 3111

    var code32: Int = 32

    var code33: Int = 33
    var code331: Int = 331
    var code332: Int = 332
    var code333: Int = 333

    var code120: Int = 120
    var code121: Int = 121
    var code122: Int = 122
}
