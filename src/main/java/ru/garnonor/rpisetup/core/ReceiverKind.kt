/*
 * Enumerates receiver choices with ids and Russian labels; NONE means no remote is installed.
 */
package ru.garnonor.rpisetup.core

enum class ReceiverKind(val id: String, val label: String) {
    NONE("", "Не устанавливать пульт"),
    VRX12("vrx12", "FLYTO 1.2 ГГц"),
    VRX33("vrx33", "GEPRC MATEN 3.3 ГГц"),
    VRX58("vrx58", "rapidFIRE 5.8 ГГц");
}
