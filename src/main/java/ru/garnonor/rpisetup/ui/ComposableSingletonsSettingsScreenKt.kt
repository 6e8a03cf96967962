package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each value is one shared Row-scoped text lambda held by this object, so every caller reuses the
 * same instance.
 */
internal object SettingsScreenSingletons {
  internal val `lambda$61062835`: @Composable RowScope.() -> Unit =
      { Text(
              text = "Сохранить",
          ) }

  internal val `lambda$-1473302859`: @Composable RowScope.() -> Unit =
      { androidx.compose.material3.Text(
              text = "Сбросить",
          ) }

  internal val `lambda$1407350956`: @Composable RowScope.() -> Unit =
      { androidx.compose.material3.Text(
              text = "Применить к полям",
          ) }

  /**
   * These last two labels set 13.sp explicitly; the others keep the surrounding text style.
   */
  internal val `lambda$1044465496`: @Composable RowScope.() -> Unit =
      { Text(
              text = "Проверить git",
              fontSize = 13.sp,
          ) }

  internal val `lambda$-2094382399`: @Composable RowScope.() -> Unit =
      { Text(
              text = "Встроенные",
              fontSize = 13.sp,
          ) }
}
