package com.elmetro.ring.model

class SignPrize {
    /**
     * Types are inferred as String from the empty-string defaults.
     */
    var id = ""//礼物ID
    var name = ""//礼品标题
    var image = ""//截图地址
    var type = ""//礼品类型
    //礼品领取信息
    var consignee: String = ""/*收货人姓名*/
    var telephone: String = ""/*收货人手机号*/
    var province: String = ""/*收货人省份*/
    var city: String = ""/*收货人市级*/
    var county: String = ""/*收货人县级*/
    var address: String = ""/*收货人详细地址*/
}
