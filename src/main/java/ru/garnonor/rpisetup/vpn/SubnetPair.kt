package ru.garnonor.rpisetup.vpn

/**
 * Пара (виртуальная подсеть, реальная подсеть) одного узла. Используется для
 * определения схемы адресации по фактическому совпадению.
 */
data class SubnetPair(val virtual: String, val real: String)
