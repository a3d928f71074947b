/*
 * Pairs an action string, empty by default, with a required MoneyItem.
 */
package com.elmetro.ring.activity.question.tool

import com.elmetro.ring.model.MoneyItem

class MyMoneyEvent constructor(var action:String="",var moneyItem: MoneyItem){

}
