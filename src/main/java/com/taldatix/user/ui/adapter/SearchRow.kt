/*
 * Wraps four result kinds in one sealed type so a single list can mix them, and an exhaustive when
 * must handle each case.
 */
package com.taldatix.user.ui.adapter

import com.taldatix.user.network.CategoryDto
import com.taldatix.user.network.RentItemDto
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.network.SubCategoryDto

sealed class SearchRow {
    data class CategoryItem(val item: CategoryDto) : SearchRow()
    data class SubCategoryItem(val item: SubCategoryDto) : SearchRow()
    data class ServiceItem(val item: ServiceDto) : SearchRow()
    data class RentItem(val item: RentItemDto) : SearchRow()
}
