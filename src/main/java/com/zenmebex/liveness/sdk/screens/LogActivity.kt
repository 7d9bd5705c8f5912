/*
 * Shows the logger's text, reads it once at creation, and never refreshes it while the screen
 * stays open.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenmebex.liveness.sdk.databinding.ActivityLogBinding
import com.zenmebex.liveness.sdk.logging.OzLogger

/**
 * Activity showing the OzLogger log.
 * "Clear" - clears the whole log.
 * "Copy" - copies the log to the clipboard (with a toast).
 */

class LogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityLogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.logText.text = OzLogger.readLog()

        // The scroll is posted with a 1 ms delay so that it runs after layout has given the scroll
        // view a height, moving the view toward the end of the log.
        Handler(Looper.getMainLooper()).postDelayed({
            binding.scrollView.scrollTo(0, binding.scrollView.height)
        }, 1)
        binding.clearButton.setOnClickListener {
            OzLogger.clearLog()
            // The displayed text is emptied as well, so the screen matches the cleared log without
            // being re-read.
            binding.logText.text = ""
        }
        with(binding) {
            copyButton.setOnClickListener {
                try {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("log", binding.logText.text)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this@LogActivity, "Copied", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
