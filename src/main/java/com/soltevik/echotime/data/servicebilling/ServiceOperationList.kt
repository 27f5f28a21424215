/*
 * Bundles a list of ServiceOperation items with integer limit and offset values in one immutable
 * record.
 */
package com.soltevik.echotime.data.servicebilling

data class ServiceOperationList(
    val items: List<ServiceOperation>,
    val limit: Int,
    val offset: Int,
)
