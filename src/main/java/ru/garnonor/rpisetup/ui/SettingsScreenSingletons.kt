/*
 * Holds fixed label content for the settings screen as composable lambdas with a RowScope
 * receiver.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each lambda is created once in this object and shared, so callers get the same instance on every
 * recomposition.
 */
internal object SettingsScreenSingletons {
  internal val saveLabel: @Composable RowScope.() -> Unit =
      { Text(
              text = "Сохранить",
          ) }

  internal val resetLabel: @Composable RowScope.() -> Unit =
      { Text(
              text = "Сбросить",
          ) }

  internal val applyToFieldsLabel: @Composable RowScope.() -> Unit =
      { Text(
              text = "Применить к полям",
          ) }

  /**
   * This label and the next use a smaller 13 sp font, while the first three keep the default text
   * size.
   */
  internal val checkGitLabel: @Composable RowScope.() -> Unit =
      { Text(
              text = "Проверить git",
              fontSize = 13.sp,
          ) }

  internal val bundledLabel: @Composable RowScope.() -> Unit =
      { Text(
              text = "Встроенные",
              fontSize = 13.sp,
          ) }
}
