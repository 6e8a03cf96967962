/*
 * Android activity whose onCreate, after the base setup, makes the composable App() its entire
 * screen content.
 */
package ru.garnonor.rpisetup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent {
			App()
		}
	}
}
