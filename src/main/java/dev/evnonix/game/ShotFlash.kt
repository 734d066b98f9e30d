/*
 * Flashes the camera torch briefly for each shot, doing all camera work on its own handler thread.
 * At startup it picks a camera with a flash, preferring a back-facing one, and listens for torch
 * state changes. pulse() lights the torch only when the listener has reported it off, then queues
 * two turn-off attempts. stop() and release() drop queued pulses and switch the torch off.
 */
package dev.evnonix.game

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log

class ShotFlash(private val cameras: CameraManager) {
    private val thread = HandlerThread("ShotFlash").apply { start() }
    private val worker = Handler(thread.looper)
    /**
     * Bumped by stop() on the caller's thread and read on the worker, so a pulse queued before a
     * stop sees a changed value and does nothing.
     */
    @Volatile private var generation = 0
    private var cameraId: String? = null
    private var lit = false
    /**
     * Stays false until the torch callback reports this camera's torch as off, so no pulse fires
     * before that report arrives.
     */
    private var availableOff = false

    private val callback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(id: String, enabled: Boolean) {
            if (id == cameraId) availableOff = !enabled
        }

        override fun onTorchModeUnavailable(id: String) {
            // An unavailable torch must not count as lit, or later off calls would target a torch
            // the app no longer controls.
            if (id == cameraId) { availableOff = false; lit = false }
        }
    }

    init {
        worker.post {
            cameraCall {
                val ids = cameras.cameraIdList
                val lighted = ids.filter { id ->
                    cameras.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
                cameraId = lighted.firstOrNull { id ->
                    cameras.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                } ?: lighted.firstOrNull()
                // The callback runs on the worker, so every flag it writes is only touched on that
                // one thread.
                cameras.registerTorchCallback(callback, worker)
            }
        }
    }

    /**
     * Clears lit only when setTorchMode succeeds, so a failed attempt leaves lit true and a later
     * repeat tries again.
     */
    private val off = Runnable {
        val id = cameraId
        if (lit && id != null && cameraCall { cameras.setTorchMode(id, false) }) lit = false
    }

    /**
     * Returns false instead of throwing, so one camera failure cannot stop the worker thread.
     */
    private fun cameraCall(block: () -> Unit) = try {
        block(); true
    } catch (e: CameraAccessException) {
        Log.w("ShotFlash", "Camera unavailable", e); false
    } catch (e: IllegalArgumentException) {
        Log.w("ShotFlash", "Flash unavailable", e); false
    } catch (e: SecurityException) {
        Log.w("ShotFlash", "Flash access denied", e); false
    }

    fun pulse() {
        val flash = generation
        val firedAt = SystemClock.uptimeMillis()
        worker.post {
            val id = cameraId
            // A pulse that waited more than 120 ms in the queue is dropped; for example, one fired
            // at 1000 ms and run at 1130 ms is skipped.
            if (id != null && flash == generation && !lit && availableOff &&
                SystemClock.uptimeMillis() - firedAt <= 120 &&
                cameraCall { cameras.setTorchMode(id, true) }
            ) {
                worker.removeCallbacks(off)
                lit = true
                availableOff = false
                worker.postDelayed(off, 70)
                // The 140 ms repeat is a retry; if the 70 ms attempt already worked, lit is false
                // and it does nothing.
                worker.postDelayed(off, 140)
            }
        }
    }

    fun stop() {
        generation++
        worker.post {
            worker.removeCallbacks(off)
            off.run()
            // If turning off failed, it tries once more after 70 ms.
            if (lit) worker.postDelayed(off, 70)
        }
    }

    fun release() {
        stop()
        // The 150 ms delay falls after the 70 ms retry from stop(), so one last off attempt runs
        // before the callback is removed and the thread quits.
        worker.postDelayed({
            off.run()
            cameras.unregisterTorchCallback(callback)
            thread.quitSafely()
        }, 150)
    }
}
