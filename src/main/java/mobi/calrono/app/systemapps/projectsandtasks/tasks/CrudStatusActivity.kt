/*
 * Lets a user add a custom task status to one project, stored in that project's Firestore
 * document. onCreate reads the project id and name from the intent, wires up the text field and
 * toolbar, and builds the LastUpdatedBy stamp once for the submit handler. On submit, the input is
 * normalized and then checked for duplicates inside a Firestore transaction, which reads the
 * project's taskStatuses and writes back the extended list. The shared fields duplicate and
 * newStatus carry the outcome from the transaction to its success listener. On success an activity
 * record is written and the screen closes; on a duplicate or a failure the input is re-enabled.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.helpers.PrefsHelper
import mobi.calrono.app.systemapps.projectsandtasks.Constants
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.LastUpdatedBy
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StatusData
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.AppTheme

class CrudStatusActivity : BaseActivity() {
    private lateinit var myToolbar: Toolbar
    private lateinit var submitMenuItem: MenuItem
    private lateinit var textInputLayout: TextInputLayout
    private lateinit var progressBarHolder: FrameLayout
    private lateinit var projectId: String
    private lateinit var projectName: String
    private lateinit var parentLayout: ConstraintLayout
    /**
     * Set inside the transaction and read by the success listener to build the activity record; it
     * is only initialized when no duplicate was found.
     */
    private lateinit var newStatus: TaskStatus
    /**
     * Created fresh at the start of each transaction run; the success listener reads it to tell a
     * written status from a rejected one.
     */
    private lateinit var duplicate: AtomicBoolean
    private lateinit var handler: Handler
    override fun getScreenName(): String {
        return ""
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crud_status)
        // Both extras are required; the !! throws if the launching intent lacks either of them.
        projectId= intent.getStringExtra("projectId")!!
        projectName= intent.getStringExtra("project_name")!!

        myToolbar= findViewById(R.id.toolbar)
        textInputLayout= findViewById(R.id.inputTxt)
        progressBarHolder= findViewById(R.id.progressBarHolder)
        parentLayout= findViewById(R.id.parentLayout)
        handler= Handler(Looper.getMainLooper())
        val theme= AppTheme(this, AppTheme.TYPE_LIGHT)
        toolbarController = ToolbarController(myToolbar,theme)
        textInputLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Clears a blank or duplicate error as soon as the user edits the text.
                textInputLayout.error= null
            }

        })
        myToolbar.setNavigationOnClickListener {
            onBackClicked(it)
        }
        myToolbar.inflateMenu(R.menu.submit_menu)
        toolbarController?.setMenu(myToolbar.menu)
        toolbarController?.setTitle("Add new status")
        submitMenuItem= myToolbar.menu.findItem(R.id.done)

        // User details are kept per account, under a key built from the current account id.
        val userDetails = PrefsHelper.getJsonObject(applicationContext, "userDetails_${PrefsHelper.getString(applicationContext, "currentAccountId")}")
        // Built once per screen. The name is firstName alone when lastName is empty, otherwise
        // both joined by a space, so "A" and "B" give "A B".
        val lastUpdatedBy = LastUpdatedBy(
            id=getUserId(),
            name = "${userDetails.optString("firstName")}${if(userDetails.optString("lastName")=="")"" else " "+userDetails.optString("lastName")}",
            photoUrl = "${userDetails.optString("profilePicThumbnailUrl")}"
        )
        myToolbar.setOnMenuItemClickListener { onSubmitClicked(lastUpdatedBy, it) }
    }

    private fun showKeyboard(){
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(1, 0)
    }

    private fun hideKeyboard(){
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.toggleSoftInput(2, 1)
    }

    /**
     * Disables the submit item and the text field while a save is in flight, so the same input
     * can't be sent twice; hideProgress undoes both.
     */
    private fun showProgress() {
        val fadeAnim: Animation = AlphaAnimation(0f, 1f)
        fadeAnim.duration = 200
        progressBarHolder.animation = fadeAnim
        progressBarHolder.visibility = View.VISIBLE
        submitMenuItem.isEnabled=false
        showKeyboard()
        textInputLayout.editText?.isEnabled=false
    }


    private fun hideProgress() {
        val fadeAnim: Animation = AlphaAnimation(1f, 0f)
        fadeAnim.duration = 200
        progressBarHolder.animation = fadeAnim
        progressBarHolder.visibility = View.GONE
        submitMenuItem.isEnabled=true
        textInputLayout.editText?.isEnabled=true
        textInputLayout.editText?.requestFocus()
        hideKeyboard()
    }

    private fun onBackClicked(it: View) {
        onBackPressed()
    }


    /**
     * Handles toolbar item clicks; only the done item starts a save.
     */
    private fun onSubmitClicked(lastUpdatedBy: LastUpdatedBy, it:MenuItem):Boolean{
        if(it.itemId==R.id.done){
            showProgress()
            // Trimmed and lowercased before any check, so "  Review " is both compared and stored
            // as "review".
            val status:String= textInputLayout.editText?.text.toString().trim().lowercase()
            // Blank input is rejected locally, without touching Firestore.
            if(status.isEmpty()){
                textInputLayout.error= "Status can't be blank"
                hideProgress()
            }else{
                if(NetworkUtils.isConnected(this)){
                    val firestore = FirebaseFirestore.getInstance()
                    val docRef = firestore.document(ProjectsUtils.getAccountPath(getAccountId()) + "projects/" + projectId)
                    // Reading the project and writing the new list in one transaction keeps
                    // concurrent additions from overwriting each other's lists.
                    firestore.runTransaction { transaction ->
                        val snapshot = transaction.get(docRef)
                        val projectModel: Projects? = snapshot.toObject(Projects::class.java)
                        // Reset on every run, because Firestore may re-run the transaction
                        // function when the document changes underneath it.
                        duplicate = AtomicBoolean(false)
                        // The started label is always treated as taken. Any other input that
                        // matches an existing value case-insensitively is a duplicate, except when
                        // the input equals the opened_projects label and the matching entry is of
                        // type "default".
                        if(status != this.resources.getString(R.string.started).lowercase()){
                            for(status1:TaskStatus in projectModel!!.taskStatuses!!){
                                if(status1.value.lowercase()==status){
                                    if(!(status==this.resources.getString(R.string.opened_projects).lowercase() && status1.type == "default")){
                                        duplicate.set(true)
                                        break
                                    }
                                }
                            }
                        }else{
                            duplicate.set(true)
                        }
                        if(duplicate.get()){
                            // On a duplicate nothing is written. The error is posted to the main
                            // looper so the view is touched on the UI thread.
                            return@runTransaction handler.post(Runnable {
                                showDuplicateError()
                            })
                        }
                        // New statuses are always of type "custom", map to the OPENED primary
                        // status and get a random UUID as id.
                        newStatus= TaskStatus()
                        newStatus.value= status
                        newStatus.id= UUID.randomUUID().toString()
                        newStatus.primaryStatus= Constants.TaskStatuses.OPENED.`val`
                        newStatus.type= "custom"
                        val newAContacts: MutableList<TaskStatus> = ArrayList()
                        newAContacts.addAll(projectModel!!.taskStatuses!!)
                        // Inserted before the last existing entry: a list of 3 gets the new status
                        // at index 2, so the old last entry stays last. This relies on the list
                        // holding at least one entry.
                        newAContacts.add(projectModel.taskStatuses!!.size-1, newStatus)

                        // Replaces the whole taskStatuses array and stamps the version, the server
                        // time and the editor.
                        transaction.update(docRef, "taskStatuses", newAContacts,
                            "version", "3.0",
                            "lastUpdated", FieldValue.serverTimestamp(),
                            "lastUpdatedBy", lastUpdatedBy)
                    }.addOnSuccessListener {

                        // The success listener also fires after a rejected duplicate, since that
                        // run returns without failing; the flag tells the two cases apart.
                        if(!duplicate.get()) {
                            // Logs an "added" status activity against the project before closing
                            // the screen.
                            ProjectsUtils.addActivity(
                                to = null,
                                "activities/",
                                activity = ProjectsUtils.createActivityMap(
                                    this,
                                    "status",
                                    "added",
                                    StatusData().apply {
                                        newValue=newStatus
                                    },
                                    "project",
                                    Project(projectId, projectName), null, getUserId()
                                ),
                                this, getAccountId()
                            )
                            finish()
                        }else{
                            hideProgress()
                        }
                    }.addOnFailureListener {err ->
                        hideProgress()
                        // IOException failures are reported as a connectivity problem, and all
                        // others get a generic message.
                        if(err is IOException){
                            Toast.makeText(this, R.string.check_internet_conn, Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(this, R.string.some_error, Toast.LENGTH_SHORT).show()
                        }

                    }
                }else{
                    hideProgress()
                    Toast.makeText(this, R.string.check_internet_conn, Toast.LENGTH_SHORT).show()
                }

            }
        }
        // Returning false reports the click as not consumed.
        return false
    }

    /**
     * Reached only from the transaction's duplicate branch, through the handler.
     */
    private fun showDuplicateError() {
        textInputLayout.error= "Status already exists..."
    }
}
