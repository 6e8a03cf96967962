/*
 * Builds a status line from a result's job_id and status fields and stores it as the owner's
 * status.
 */
package ru.garnonor.rpisetup

import org.json.JSONObject

// CheckJobStatus показывает статус задачи
internal class CheckJobStatus(
    private val owner: PulseController,
    private val result: JSONObject
) {
    suspend operator fun invoke() {
        with(owner) {
            // getString throws JSONException when status is absent, while get accepts any JSON
            // type for job_id.
            status =
                "Задача ${result.get("job_id")}: ${result.getString("status")}"
        }
    }
}
