/*
 * The kiosk's main screen: loads the roster and its face vectors, checks staff in and out by face
 * (camera identify from home, or per employee from the list), enrols missing faces, and holds the
 * drawer's refresh, update check and sign-out.
 */
package com.pelravel.dinankit.kiosk

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelravel.dinankit.kiosk.databinding.ActivityKioskBinding
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KioskActivity : AppCompatActivity() {

    private lateinit var binding: ActivityKioskBinding
    private lateinit var api: DinankitApi
    private lateinit var appUpdateFlow: AppUpdateFlow
    /**
     * Tapping a row opens a face check-in when the employee has an enrolled face, and a face
     * capture for enrolment otherwise.
     */
    private val adapter = KioskEmployeeAdapter { row ->
        openCapture(if (row.hasFace) FaceCaptureActivity.MODE_CHECK_IN else FaceCaptureActivity.MODE_CAPTURE_FACE, row)
    }
    /**
     * Null until the first reload finishes. identify and checkInListed treat a null matcher as no
     * match.
     */
    private var matcher: RosterMatcher? = null
    /**
     * Filled from the roster's min_score on each reload. Listed check-ins must reach it.
     */
    private var minScore = 0f
    private var roster: List<RosterEmployee> = emptyList()
    // The employee a capture was opened for; the capture's result does not carry the id.
    private var selectedRow: KioskStaffRow? = null

    private val capture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val photoPath = data?.getStringExtra(FaceCaptureActivity.RESULT_PHOTO_PATH)
        // A cancelled capture, or a result without a photo path, is ignored.
        if (result.resultCode != RESULT_OK || photoPath == null) return@registerForActivityResult
        val photo = File(photoPath)
        // A missing vector file path yields an empty vector.
        val vector = readVector(data.getStringExtra(FaceCaptureActivity.RESULT_VECTOR_FILE))
        // The row modes need the row stored by openCapture; when it is null they do nothing.
        val row = selectedRow
        // The mode is read from the result intent, not from the launch. Any other value is
        // ignored.
        when (data.getStringExtra(FaceCaptureActivity.EXTRA_MODE)) {
            FaceCaptureActivity.MODE_AUTO_IDENTIFY -> identify(vector, photo)
            FaceCaptureActivity.MODE_CAPTURE_FACE -> if (row != null) enrol(row, photo)
            FaceCaptureActivity.MODE_CHECK_IN -> if (row != null) checkInListed(row, vector, photo)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the sign-in check because onResume and onDestroy use it even when the
        // activity finishes at once.
        appUpdateFlow = AppUpdateFlow(this)
        val app = application as KioskApp
        if (!app.session.isSignedIn) {
            // Returning here leaves api and binding unset. Nothing after this point runs in that
            // case.
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        api = DinankitApi(app.session)
        binding = ActivityKioskBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.textKioskTitle.text = app.session.kioskLabel
        binding.toolbar.setNavigationIcon(R.drawable.ic_menu_hamburger)
        binding.toolbar.setNavigationOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START) }
        // Every item closes the drawer and returns true, which marks it as handled.
        binding.navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> showPanel(home = true)
                R.id.nav_pending_faces -> showPanel(home = false)
                R.id.nav_refresh -> reload()
                R.id.nav_check_update -> appUpdateFlow.checkForUpdate()
                R.id.nav_sign_out -> signOut()
            }
            binding.drawerLayout.closeDrawers()
            true
        }
        binding.listPending.adapter = adapter
        binding.buttonOpenCameraCheckIn.setOnClickListener { openCapture(FaceCaptureActivity.MODE_AUTO_IDENTIFY, null) }
        appUpdateFlow.promptUpdateIfNeeded()
        // The first reload fills roster, matcher and the list. Until it finishes, identify finds
        // no match.
        reload()
    }

    // appUpdateFlow is created first thing in onCreate, so it is always there.
    override fun onResume() {
        super.onResume()
        appUpdateFlow.onResume()
    }

    override fun onDestroy() {
        appUpdateFlow.onDestroy()
        super.onDestroy()
    }

    /** Roster, its face vectors and the pending list, then the home status ([status] if given) and the staff list. */
    private fun reload(status: String? = null) {
        // Roster, face vectors and pending faces are fetched one after another off the main
        // thread. The fields and views change only after all three return, inside the activity's
        // lifecycle scope.
        lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { api.roster() }
            val entries = withContext(Dispatchers.IO) { RosterMatcher.load(api, res.employees) }
            val pending = withContext(Dispatchers.IO) { api.pendingFaces() }
            roster = res.employees
            minScore = res.minScore
            matcher = RosterMatcher(res.minScore).apply { setEntries(entries) }
            val usable = entries.size
            val withPhoto = res.employees.count { it.matchPhotoUrl.isNotBlank() }
            if (!res.ok) binding.textHomeStatus.text = res.message
            else if (status != null) showStatus(status)
            else binding.textHomeStatus.text = getString(R.string.home_checkin_hint)
            // Example: 10 employees, 8 with a photo URL and 6 loaded vectors gives the partial
            // text with 6 and 8. If 8 vectors loaded, the ready text shows 8.
            binding.textHomeRosterCount.text = when {
                !res.ok -> ""
                res.employees.isEmpty() -> getString(R.string.roster_empty)
                withPhoto == 0 -> getString(R.string.no_enrolled)
                usable == 0 -> getString(R.string.roster_templates_failed)
                usable < withPhoto -> getString(R.string.roster_count_partial, usable, withPhoto)
                else -> getString(R.string.roster_count_ready, usable)
            }
            val pendingIds = pending.employees.map { it.id }.toSet()
            // Employees with a photo who are not pending become rows with a face; pending
            // employees follow as rows without one. Example: roster ids 1 and 2 with photos and
            // pending ids 2 and 3 give rows 1 (face), 2 and 3 (no face). Check flags come from the
            // roster entry with the same id, or false when there is none.
            val rows = res.employees.filter { it.matchPhotoUrl.isNotBlank() && it.id !in pendingIds }.map {
                KioskStaffRow(it.id, it.name, it.empCode, true, it.checkedIn, it.checkedOut, it.matchPhotoUrl)
            } + pending.employees.map { p ->
                val today = res.employees.firstOrNull { it.id == p.id }
                KioskStaffRow(p.id, p.name, p.empCode, false, today?.checkedIn ?: false, today?.checkedOut ?: false, "")
            }
            adapter.submit(rows)
            binding.textPendingEmpty.text = if (pending.ok) getString(R.string.no_pending) else pending.message
            // The empty text is also shown when the pending call failed, so that its message is
            // seen.
            binding.textPendingEmpty.visibility = if (rows.isEmpty() || !pending.ok) View.VISIBLE else View.GONE
        }
    }

    private fun showPanel(home: Boolean) {
        binding.panelHome.visibility = if (home) View.VISIBLE else View.GONE
        binding.panelPending.visibility = if (home) View.GONE else View.VISIBLE
    }

    private fun openCapture(mode: String, row: KioskStaffRow?) {
        // Stored before launch because the result handler reads the row from here. Auto identify
        // stores null.
        selectedRow = row
        val intent = Intent(this, FaceCaptureActivity::class.java).putExtra(FaceCaptureActivity.EXTRA_MODE, mode)
        if (row != null) {
            intent.putExtra(FaceCaptureActivity.EXTRA_EMPLOYEE_ID, row.id)
                .putExtra(FaceCaptureActivity.EXTRA_EMPLOYEE_NAME, row.name)
        }
        capture.launch(intent)
    }

    private fun identify(vector: FloatArray, photo: File) {
        // Searches the whole roster. The employee must still be present in the current roster
        // list.
        val match = matcher?.identify(vector)
        val employee = roster.firstOrNull { it.id == match?.employeeId }
        if (match == null || employee == null) {
            showStatus(getString(R.string.no_match_found))
            return
        }
        if (employee.checkedIn && employee.checkedOut) {
            showStatus(getString(R.string.attendance_complete_today, employee.name))
            return
        }
        // Already checked in but not out means a check-out. The dialog's positive button records
        // it, and "not me" does nothing.
        val out = employee.checkedIn
        MaterialAlertDialogBuilder(this)
            .setTitle(if (out) R.string.confirm_checkout_title else R.string.confirm_checkin_title)
            .setMessage(getString(if (out) R.string.confirm_checkout_message else R.string.confirm_checkin_message, employee.name))
            .setPositiveButton(if (out) R.string.confirm_yes_checkout else R.string.confirm_yes_checkin) { _, _ ->
                record(employee.id, employee.name, out, match.score, photo)
            }
            .setNegativeButton(R.string.confirm_not_me, null)
            .show()
    }

    /** A listed employee's capture is compared with that employee's own enrolled vector only. */
    private fun checkInListed(row: KioskStaffRow, vector: FloatArray, photo: File) {
        val enrolled = matcher?.entriesFor(row.id)
        // Example: with minScore 0.8, a cosine score of 0.75 is shown as no match and nothing is
        // sent.
        val score = if (enrolled == null) 0f else FaceVectorUtil.cosineSimilarity(vector, enrolled)
        if (enrolled == null || score < minScore) {
            showStatus(getString(R.string.no_match_found))
            return
        }
        // A listed capture is always recorded as a check-in.
        record(row.id, row.name, false, score, photo)
    }

    private fun record(employeeId: Int, name: String, checkOut: Boolean, score: Float, photo: File) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                val dataUri = FaceVectorUtil.fileToJpegDataUri(photo)
                if (checkOut) api.checkOut(employeeId, dataUri, score) else api.checkIn(employeeId, dataUri, score)
            }
            // A successful check-in shows the checked-in text. Otherwise, including check-outs,
            // the server's message or "OK" is shown. The reload then refreshes the check flags.
            reload(if (result.ok && !checkOut) getString(R.string.checked_in, name) else result.message)
        }
    }

    private fun enrol(row: KioskStaffRow, photo: File) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { api.enrollFace(row.id, FaceVectorUtil.fileToJpegDataUri(photo)) }
            // Enrolment shows the server's message and reloads, which moves the employee out of
            // the pending rows once the server lists them among the enrolled.
            reload(result.message)
        }
    }

    private fun signOut() {
        Toast.makeText(this, R.string.signing_out, Toast.LENGTH_SHORT).show()
        (application as KioskApp).session.clear()
        startActivity(Intent(this, LoginActivity::class.java)); finish()
    }

    private fun showStatus(message: String) {
        binding.textHomeStatus.text = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /** The capture's vector file: raw little-endian float32, as FaceCaptureActivity writes it. */
    private fun readVector(path: String?): FloatArray {
        if (path == null) return FloatArray(0)
        // asFloatBuffer counts whole 4-byte floats only. Example: a 512-byte file gives 128
        // floats, and any trailing 1 to 3 bytes are ignored.
        val floats = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(floats.remaining()).also { floats.get(it) }
    }
}
