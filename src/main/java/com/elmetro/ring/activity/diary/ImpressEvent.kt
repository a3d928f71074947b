/*
 * Wraps a single ImpressItem in a mutable property.
 */
package com.elmetro.ring.activity.diary

import com.elmetro.ring.model.ImpressItem

class ImpressEvent constructor(impressItem: ImpressItem)
{
    var impressItem = impressItem
}
