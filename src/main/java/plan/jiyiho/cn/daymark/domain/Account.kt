/*
 * Defines the string values for region visibility; AccountUser.regionPrivacy defaults to
 * REGION_CITY.
 */
package plan.jiyiho.cn.daymark.domain

/** 地区可见性 */
const val REGION_CITY = "city"
const val REGION_PROVINCE = "province"
