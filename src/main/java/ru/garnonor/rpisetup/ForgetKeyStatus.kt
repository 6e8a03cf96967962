package ru.garnonor.rpisetup

// ForgetKeyStatus сообщает об удалении прежнего SSH-ключа
internal class ForgetKeyStatus(
    private val owner: PulseController,
) {
    suspend operator fun invoke() {
        with(owner) {
            // Only reports the removal; no key is touched in this step.
            status = "Прежний SSH-ключ удалён по запросу пользователя"
        }
    }
}
