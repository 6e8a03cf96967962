/*
 * Keeps a file-private reference to DeploymentSupport.q, usable only in this file.
 */
package ru.garnonor.rpisetup

import ru.garnonor.rpisetup.deploy.DeploymentSupport

private val q = DeploymentSupport::q
