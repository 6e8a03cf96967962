/*
 * Groups the Forgejo base URL, owner, repo, branch, token and subdir into one immutable settings
 * value.
 */
package ru.garnonor.rpisetup.core

data class ForgejoSettings(
    val baseUrl: String = "http://203.0.113.10:3000/",
    val owner: String = "example-owner",
    val repo: String = "example-repo",
    val branch: String = "main",
    val token: String = "",
    val subdir: String = "",
)
