/*
 * Turns images shared from another app into a new task, or creates a task with no images when none
 * are shared. The user gives the task a name, assignees, an optional project and an optional due
 * date. onCreate checks the login, makes the current user the default assignee, sets the due date
 * to the end of today and wires the click handlers. Choosing a project (onProjectSelected) or
 * picking users (onActivityResult, request 101) replaces that state. createTask builds a Tasks
 * object and hands it to saveTask, which writes Firestore documents, queues one upload request per
 * image and closes the screen. Three fields are shared by these methods: calendar holds the due
 * date, and selectedUsers and assigneeIds are kept as parallel lists.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.firestore.FirebaseFirestore

import java.util.Calendar
import java.util.concurrent.TimeUnit

import mobi.calrono.app.BaseActivity
import mobi.calrono.app.databinding.AbstractTaskCreateBinding
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.JsonUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.util.ImageLoader
import mobi.calrono.app.util.ImagePathUtils
import mobi.calrono.app.feedsV2.UserSelectionActivity
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task

import org.json.JSONArray
import org.json.JSONException

class HuddlesShareActivity : BaseActivity(), SelectProjectsFragment.ProjectSelectionListener {

    /**
     * Null means no project. It sets the date picker's bounds, the extras passed to user selection
     * and the project fields written into the task.
     */
    private var selectedProject: Projects? = null

    private lateinit var photoAdapter: PhotosAdapter

    private lateinit var layoutManager: RecyclerView.LayoutManager

    /**
     * Holds the due date. A cleared calendar, where DATE is unset, stands for "no due date"; both
     * createTask and showDatePicker check for this with isSet(Calendar.DATE).
     */
    private val calendar = Calendar.getInstance()

    /**
     * Kept in step with selectedUsers. Every path that clears one list clears the other, and ids
     * are appended in the same order as the users.
     */
    private val assigneeIds = mutableListOf<String>()

    /**
     * The first entry is the one shown in the assignee summary and avatar.
     */
    private val selectedUsers = mutableListOf<UsersDetail>()

    lateinit var binding: AbstractTaskCreateBinding

    override fun getCurrentActivityTag(): String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_huddles_share) as AbstractTaskCreateBinding
       setSupportActionBar(binding.myToolbar)
        binding.myToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The binding is already inflated here, but returning early skips all wiring, so a
        // logged-out user only sees the toast before the screen closes.
        if (!JsonUtils.isLoggedIn(this)) {
            Toast.makeText(
                applicationContext,
                getString(R.string.logged_out_while_share_msg),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }


        // Permission is requested only when no rationale should be shown. Otherwise nothing is
        // requested and setup simply continues.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    123
                )
            }
        }

        // The label shows today, and the calendar is moved to 23:59:59 of today. For example,
        // sharing at 10:15 gives a default due time of tonight at 23:59:59.
        binding.dateTxtView.text = JsonUtils.getCurrentDate("dd MMM yy")

        calendar.set(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE),
            23,
            59,
            59
        )

        // The current user becomes the default assignee before any selection, so a task created
        // straight away is assigned to its creator.
        addCurrentUserAsAssignee()
        showAssignees(selectedUsers)

        binding.dateSec.setOnClickListener {
            showDatePicker { _, year, month, day -> setDueDate(year,month,day) }
        }

        binding.createButton.setOnClickListener {
            createTask()
        }

        binding.userSec.setOnClickListener {
            openUserSelection()
        }

        binding.projectSelectSec.setOnClickListener {
            // The id of the currently selected project is passed in, or null when there is none.
            // The choice comes back through onProjectSelected.
            val selectProjectsFragment: SelectProjectsFragment = SelectProjectsFragment.newInstance(
                userId,
                accountId,
                selectedProject?.documentId
            )
            selectProjectsFragment.show(supportFragmentManager, "select_project")
        }
        // The clear-project control stays hidden until a project is chosen.
        binding.noProject.visibility = View.GONE

        showProjectName(null)
        // Clearing the project restores the placeholder and resets assignees and due date through
        // resetForProject.
        binding.noProject.setOnClickListener {
            selectedProject = null
            binding.noProject.visibility = View.GONE
            binding.projectDropdown.visibility = View.VISIBLE
            showProjectName(null)
            resetForProject()
        }


        // Clearing the due date only resets the calendar and the label. Assignees and the project
        // stay as they are.
        binding.noDate.setOnClickListener { clearDueDate() }

        // Lays the shared images out in one horizontal row.
        layoutManager = LinearLayoutManager(this, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)

        // The listener does nothing when the last photo is removed, so the layout does not change.
        photoAdapter = PhotosAdapter(object : PhotosAdapter.AllPhotosRemovedListener {
            override fun onAllPhotosRemoved() {

            }
        })

        val spacingItemDecoration = SpacingItemDecoration(
            resources.getDimension(R.dimen.default_margin).toInt(),
            resources.getDimension(R.dimen.default_spacing_bw_views).toInt()
        )
        binding.photoRecyclerView.run {
            setHasFixedSize(true)
            addItemDecoration(spacingItemDecoration)
            layoutManager = this@HuddlesShareActivity.layoutManager
            adapter = photoAdapter
        }

        // Only image MIME types are read from a share. Any other type leaves the photo list empty,
        // and a task can still be created without images.
        if (intent?.action == Intent.ACTION_SEND) {
            if (intent.type?.startsWith("image/") == true) {
                handleSendImage(intent) // Handle single image being sent
            }
        } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE) {
            if (intent.type?.startsWith("image/") == true) {
                handleSendMultipleImages(intent)
            }
        }
    }

    /**
     * Appends without removing duplicates and redraws the whole list.
     */
    private fun addPhotos(list:ArrayList<Uri>) {
        photoAdapter.photoUris.addAll(list)
        photoAdapter.notifyDataSetChanged()
    }

    /**
     * Request code 101 is the one onActivityResult checks for. The current selection is sent along
     * so the picker can start from it.
     */
    private fun openUserSelection() {
        val intent = Intent(this@HuddlesShareActivity, UserSelectionActivity::class.java)
        intent.putExtra("create", true)
        if (selectedProject != null) {
            intent.putExtra("from_project", true)
                // Project members are attached only when usersDetails is null or already an
                // ArrayList, because the parcelable-list extra needs that type.
                if(selectedProject?.usersDetails == null || selectedProject?.usersDetails is ArrayList<UsersDetail>)
                    intent.putParcelableArrayListExtra(
                        "projectMembers",
                        selectedProject?.usersDetails as java.util.ArrayList<out UsersDetail>?
                    )
        }
        intent.putExtra("isTask", true)
        // mutableListOf creates an ArrayList on the JVM, so this cast holds.
        intent.putExtra("selectedUsersList", selectedUsers as ArrayList<*>)
        startActivityForResult(intent, 101)
    }


    private fun saveTask(tasks: Tasks)
    {
        // The toast appears before any write is issued. None of the Firestore set calls below are
        // awaited, so the activity finishes whatever their outcome.
        Toast.makeText(this@HuddlesShareActivity, "Task created", Toast.LENGTH_SHORT).show()

        val fireStore = FirebaseFirestore.getInstance()
        // document() generates the id on the device. That lets task.id serve right away as the
        // activity reference, the worker input, the storage path and the unique work name.
        val task = fireStore.collection(ProjectsUtils.getAccountPath(accountId) + "tasks/").document()
        task.set(tasks)
        // Create and save activity
        val taskActivity = Task(task.id, tasks.name)

        // Null when no project is selected, so the activity record then carries no project.
        val projectActivity = selectedProject?.run { Project(documentId, name) }


        val activity = ProjectsUtils.createActivityMap(
            this@HuddlesShareActivity, "task", "created",
            null,
            "task",
            projectActivity, taskActivity,
            userId
        )

        val activityDoc = fireStore.collection(
            ProjectsUtils.getAccountPath(accountId) + "activities/"
        ).document()
        activityDoc.set(activity)

        for (selectedUri in photoAdapter.photoUris) {

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .build()

            // If the path cannot be resolved, the request is still built but never enqueued, so
            // that image is skipped.
            val sourcePath = ImagePathUtils.getPath(this, selectedUri)

            val inputData = Data.Builder()
                .putString("image_uri", sourcePath)
                .putString("taskId",task.id)
                .putString("userIdWorker", userId)
                .putString("taskName",tasks.name)
                .putString("keyStoragePath", getStoragePath(task.id))
                .putString("accountId", accountId)
                .build()

            // Failed uploads are retried with a linear backoff starting at 10 seconds. The task id
            // tag lets all uploads for one task be looked up together.
            val uploadWorkRequest = OneTimeWorkRequest.Builder(TaskUploadWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    androidx.work.BackoffPolicy.LINEAR,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .addTag(task.id)
                .build() as OneTimeWorkRequest

            if (sourcePath != null)
                // All uploads share the task id as a unique work name with APPEND, so a task's
                // images are chained and run one after another in list order.
                WorkManager.getInstance(this)
                    .enqueueUniqueWork(task.id, androidx.work.ExistingWorkPolicy.APPEND, uploadWorkRequest)
        }

        finish()

    }
    /**
     * Reads the profile stored under userDetails_ plus accountId and appends it to both assignee
     * lists. Callers must clear the lists first, or the current user is added twice.
     */
    private fun addCurrentUserAsAssignee() {
        val accountJsonObj = PrefsHelper.getJsonObject(
            this,
            "userDetails_$accountId"
        )

        // An empty lastName still leaves a trailing space here, unlike the creator name built in
        // createTask.
        val userName = accountJsonObj.optString("firstName") + " " + accountJsonObj.optString(
            "lastName"
        )
        val designations = accountJsonObj.optString("designations")
        var designationsList = JSONArray()
        // If the stored designations are missing or not valid JSON, the list stays empty and the
        // user gets no designation names.
        try {
            designationsList = JSONArray(designations)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val designationNames = ArrayList<String>()
        if (designationsList.length() > 0) {
            for (i in 0 until designationsList.length()) {
                val designationObj = designationsList.optJSONObject(i)
                designationNames.add(designationObj.optString("name"))
            }
        }

        // A missing pic_color falls back to a grey default. The sixth field is left null and is
        // the one createTask skips when it copies assignee details.
        val usersDetail = UsersDetail(
            accountJsonObj.optString("userid"),
            userName,
            accountJsonObj.optString("mobileno"),
            accountJsonObj.optString("profilePicThumbnailUrl"),
            accountJsonObj.optString("pic_color", "#bdbdbd"),
            null,
            designationNames
        )
        selectedUsers.add(usersDetail)
        assigneeIds.add(accountJsonObj.optString("userid"))
    }

    private fun clearDueDate() {
        // clear() unsets every field, so isSet(DATE) turns false and the task is later saved with
        // no endDate.
        calendar.clear()
        binding.dateTxtView.text = "Select"
        binding.dateTxtView.alpha = 0.4f
        binding.noDate.visibility = View.GONE
    }

    private fun createTask() {
        // A name of only whitespace counts as empty, so the task is rejected with a toast and
        // nothing is saved.
        if (binding.taskName.text.toString().trim() == "") {
            Toast.makeText(this@HuddlesShareActivity, "Task must have a name", Toast.LENGTH_SHORT).show()
        } else {
            val tasks = Tasks()
            tasks.name = binding.taskName.text.toString().trim()
            // A cleared calendar means "no due date". After clear() in clearDueDate or resetForProject, DATE is unset, so
            // endDate is left empty instead of holding a cleared-calendar time.
            if (calendar.isSet(Calendar.DATE)) {
                tasks.endDate = com.google.firebase.Timestamp(calendar.time)
            }

            // The profile is looked up by the currentAccountId preference, while
            // addCurrentUserAsAssignee uses accountId.
            val accountJsonObj = PrefsHelper.getJsonObject(
                this,
                "userDetails_" + PrefsHelper.getString(
                    this,
                    "currentAccountId"
                )
            )
            // The space is added only when lastName is not empty, so a user with only a first name
            // gets no trailing space.
            val currentUserName = accountJsonObj.optString("firstName") + (if (accountJsonObj.optString("lastName")
                            .toString() == ""
                    ) "" else " " + accountJsonObj.optString("lastName")
                )
            val creator = Creator(userId, currentUserName, accountJsonObj.optString("profilePicThumbnailUrl"))
            tasks.creator = creator
            tasks.lastUpdatedBy = LastUpdatedBy(userId, currentUserName, accountJsonObj.optString("profilePicThumbnailUrl"))

            // Every new task starts with the same fixed default status.
            val taskStatus = TaskStatus()
            taskStatus.id = "201"
            taskStatus.value = "created"
            taskStatus.primaryStatus = "created"
            taskStatus.type = "default"

            tasks.statusMap = taskStatus
            tasks.deleted = false
            tasks.closed = false
            tasks.assignees = assigneeIds
            // The list is declared read-only, so it is cast back to ArrayList for appending.
            val assigneeDetailsList: List<Tasks.AssigneesDetail> = java.util.ArrayList<Tasks.AssigneesDetail>()
            for (selectedUser in selectedUsers) {
                val (id, name, mobileNo, photoUrl, picColor, _, designations) = selectedUser
                (assigneeDetailsList as java.util.ArrayList<Tasks.AssigneesDetail>).add(
                    Tasks.AssigneesDetail(
                        id,
                        name,
                        mobileNo,
                        photoUrl,
                        picColor,
                        designations
                    )
                )
            }

            tasks.assigneesDetails = assigneeDetailsList

            // Project members, member ids and the project reference are copied only when a project
            // was chosen. Otherwise these fields stay at their defaults from Tasks().
            if (selectedProject != null) {
                tasks.projectMembersDetails = selectedProject!!.usersDetails
                tasks.projectMembers = (selectedProject!!.users)
                tasks.project = (Tasks.Project(selectedProject!!.documentId, selectedProject!!.name, selectedProject!!.status))
            }

            saveTask(tasks)
        }
    }

    private fun getStoragePath(taskId: String): String {
        return "$accountId/$taskId/"
    }

    /**
     * DatePickerDialog gives a zero-based month, which is what Calendar.set expects. The time is
     * set to 23:59:59 to match the default due time.
     */
    private fun setDueDate(year:Int, month:Int, day:Int) {
        calendar.set(year, month, day, 23, 59, 59)
        binding.dateTxtView.text = JsonUtils.formatDate(calendar, "dd MMM yy")
        binding.dateTxtView.alpha = 1f
        binding.noDate.visibility = View.VISIBLE
    }

    /**
     * The dialog opens on the current due date, or on today when the calendar is cleared.
     */
    private fun showDatePicker(listener: DatePickerDialog.OnDateSetListener) {
        val tempCalendar = Calendar.getInstance()
        if (calendar.isSet(Calendar.DATE)) {
            tempCalendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                23,
                59,
                59
            )
        }

        val dateDialog = DatePickerDialog(
            this@HuddlesShareActivity,
            listener,
            tempCalendar.get(Calendar.YEAR),
            tempCalendar.get(Calendar.MONTH),
            tempCalendar.get(Calendar.DATE)
        )


        // When the selected project has start and end dates, the dialog is limited to that range.
        if (selectedProject != null && selectedProject?.startDate != null) {
            dateDialog.datePicker.minDate = selectedProject!!.startDate!!.toDate().time
        }
        if (selectedProject != null &&selectedProject?.endDate != null) {
            dateDialog.datePicker.maxDate = selectedProject!!.endDate!!.toDate().time
        }

        dateDialog.show()
    }

    /**
     * A stream extra that is not a Uri is ignored instead of added.
     */
    private fun handleSendImage(intent:Intent) {
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {
            val listFiles = ArrayList<Uri>()
            listFiles.add(it)
            addPhotos(listFiles)
        }
    }

    private fun handleSendMultipleImages(intent:Intent) {
        // Unlike the single-image path, every element is cast straight to Uri.
        intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let {
            val listFiles = ArrayList<Uri>()
            for (parcelableUri in it) {
                listFiles.add(parcelableUri as Uri)
            }
            addPhotos(listFiles)
        }
    }

    /**
     * Shows the first word of the first user's name plus the count of the others. For example,
     * three users give "FirstName + 2". An empty list leaves the views unchanged.
     */
    private fun showAssignees(selectedUsers:List<UsersDetail>) {
        if (selectedUsers.isNotEmpty()) {
            var userNameString = selectedUsers[0].name!!.split(" ")[0]
            if (selectedUsers.size > 1) {
                userNameString += " + " + (selectedUsers.size - 1)
            }
            binding.userNameTxtView.text = userNameString

            ImageLoader.loadSmall(
                selectedUsers[0].photoUrl,
                binding.assignedUserImg
            )
        }
    }



    /**
     * Swaps the dropdown arrow for the clear control, then resets assignees and the due date for
     * the new project.
     */
    override fun onProjectSelected(item: Projects) {

        selectedProject = item
        showProjectName(item.name)
        binding.noProject.visibility = View.VISIBLE
        binding.projectDropdown.visibility = View.GONE
        resetForProject()

    }

    /**
     * Assignees always go back to just the current user. With a project selected, the due date is
     * cleared; without one, it returns to 23:59:59 today. Resetting timeInMillis first matters
     * because the calendar may have been cleared before.
     */
    private fun resetForProject() {
        selectedUsers.clear()
        assigneeIds.clear()
        addCurrentUserAsAssignee()
        showAssignees(selectedUsers)
        if (selectedProject != null) {
            calendar.clear()
            binding.dateTxtView.text = "Select"
            binding.dateTxtView.alpha = 0.4f
            binding.noDate.visibility = View.GONE
        } else {
            binding.dateTxtView.text = JsonUtils.getCurrentDate("dd MMM yy")
            binding.dateTxtView.alpha = 1.0f
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59)
            binding.noDate.visibility = View.VISIBLE
        }
    }

    private fun showProjectName(projectName:String?) {
        if (projectName == null) {
            binding.projectName.text = "Select Project"
            binding.projectName.alpha = 0.4f

        } else {
            binding.projectName.text = projectName
            binding.projectName.alpha = 1f
        }
    }

    /**
     * A null or empty result list keeps the previous assignees instead of leaving the task with
     * none. The stored list, not the result, is passed to showAssignees, so both lists stay in
     * step.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 101 is the request code used when opening UserSelectionActivity in openUserSelection.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            val tempSelectedUsers = data?.getParcelableArrayListExtra<UsersDetail>("selectedUsersList")
            Log.i("HERE1234"," ${tempSelectedUsers?.size}")
            if (tempSelectedUsers != null && tempSelectedUsers.isNotEmpty()) {
                selectedUsers.clear()
                assigneeIds.clear()
                for (selectedUser in tempSelectedUsers) {
                    assigneeIds.add(selectedUser.id!!)
                    selectedUsers.add(selectedUser)
                }
                showAssignees(selectedUsers)
            }
        }
    }

}
