/*
 * Holds an ordered list of ServiceCapability records as one immutable value.
 */
package com.soltevik.echotime.data.servicebilling

data class ServiceCapabilityList(
    val items: List<ServiceCapability>,
)
