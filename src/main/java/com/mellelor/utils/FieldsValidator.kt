/*
 * Checks registered text fields against local rules and at most one server-side rule, writing any
 * failure message to each field's TextInputLayout. Each registered field gets an error text
 * watcher from UtilsTextWatcher and becomes a candidate. validateAll first copies in candidates
 * from nested validators, then checks every local candidate, and starts the network job only when
 * all of them pass. The job reports back through a listener set up in addNetworkValidation. That
 * listener hides the loading dialog shown at job start, then either forwards the result or shows
 * it as the field error.
 */
package com.mellelor.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Window
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.posservice.app.R
import com.mellelor.App
import com.mellelor.jobs.NetworkValidationJob
import com.mellelor.lib.LibErrors
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

class FieldsValidator {
    /**
     * Nested validators. Their candidates are copied into this one each time validateAll runs.
     */
    private val validatedFields: MutableSet<ValidatedField> = mutableSetOf()
    private val candidates: MutableSet<ValidationCandidate> = mutableSetOf()
    /**
     * Only one network candidate is kept, so a later addNetworkValidation call replaces the
     * earlier one.
     */
    private var networkCandidate: NetworkValidationCandidate? = null

    /**
     * Built on the first showLoading call and reused after that. It is reset to null when showing
     * it throws.
     */
    private var loadingDialog: Dialog? = null

    /**
     * ValidationCandidate has identity equality and the target is a set, so calling validateAll
     * again does not duplicate merged candidates. A nested validator's network candidate is not
     * copied.
     */
    private fun mergeValidatedFields(field: ValidatedField) {
        candidates.addAll(field.fieldsValidator.candidates)
    }

    fun addValidatedField(validatedField: ValidatedField) {
        validatedFields.add(validatedField)
    }

    /**
     * EMPTY makes the field required. Every other type is optional, so empty input passes for
     * those types.
     */
    fun addValidation(et: EditText, til: TextInputLayout, validationType: ValidationType) {
        if (validationType == ValidationType.EMPTY) {
            addValidation(et, til, validationType, true)
        } else {
            addValidation(et, til, validationType, false)
        }
    }

    /**
     * If any argument is null, nothing happens. Registering the same field twice adds two watchers
     * and two candidates.
     */
    fun addValidation(et: EditText?, til: TextInputLayout?, type: ValidationType?, isRequired: Boolean) {
        if (et != null && til != null && type != null) {
            et.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(til));
            candidates.add(ValidationCandidate(et, til, type, isRequired))
        }
    }

    fun addNetworkValidation(
        et: EditText?,
        til: TextInputLayout?,
        job: NetworkValidationJob?,
        context: Context?,
        listener: NetworkValidationListener?
    ) {
        if (et != null && til != null) {
            // Skips adding the watcher again when the same EditText is re-registered, for example
            // by restartNetworkValidation, so watchers do not pile up on the field.
            if (networkCandidate?.editText !== et) {
                et.addTextChangedListener(UtilsTextWatcher.instance.getErrorTextWatcher(til));
            }
            val candidate = NetworkValidationCandidate(et, til, context).apply {
                this.job = job
                this.listener = listener
                // The candidate's listener is read when the callback fires. Without one, a String
                // result is shown as is, an Int goes through LibErrors, and any other result,
                // including null, clears the error.
                this.job?.setValidationListener(object : NetworkValidationListener {
                    override fun onResult(resultData: Any?) {
                        hideLoading()
                        val candidateListener = this@apply.listener
                        if (candidateListener != null) {
                            candidateListener.onResult(resultData)
                        } else {
                            when (resultData) {
                                is String -> {
                                    til.error = resultData
                                }

                                is Int -> {
                                    til.error = LibErrors.getErrorText(resultData)
                                }

                                else -> {
                                    til.error = null
                                }
                            }
                        }
                    }

                    // Clears the error and the dialog before telling the candidate's listener.
                    override fun onError() {
                        til.error = null
                        hideLoading()
                        this@apply.listener?.onError()
                    }
                })
            }
            networkCandidate = candidate
        }
    }

    /**
     * Rebuilds the candidate with the same field, layout, context and listener but with the new
     * job, which then gets its own result listener.
     */
    fun restartNetworkValidation(job: NetworkValidationJob) {
        networkCandidate?.apply {
            addNetworkValidation(editText, inputLayout, job, context, listener)
        }
    }

    /**
     * Does nothing when no network candidate or job is set.
     */
    fun updateNetworkRequest(newRequest: JSONObject) {
        networkCandidate?.job?.handleValidationResponse(newRequest)
    }

    /**
     * If the trimmed input is blank, the required error is set and the job is not started. Without
     * a context, no dialog is shown, but the job still starts.
     */
    private fun runNetworkValidation(candidate: NetworkValidationCandidate) {
        val input = candidate.editText.text.toString().trim()
        if (input.isNotEmpty()) {
            candidate.context?.apply {
                showLoading(this)
            }
            candidate.job?.start()
        } else {
            candidate.inputLayout.error = App.getAppContext().getString(R.string.er_field_required)
        }
    }

    /**
     * A true result only means the local checks passed. The network verdict arrives later through
     * the listener.
     */
    fun validateAll(): Boolean {
        validatedFields.forEach { validatedField: ValidatedField -> mergeValidatedFields(validatedField) }
        var isValid = true
        // mutableSetOf keeps insertion order, so the first failing field in registration order
        // gets focus. Fields that pass lose focus.
        candidates.forEach {
            if (!validateCandidate(it)) {
                if (isValid) {
                    it.editText.requestFocus()
                }
                isValid = false
            } else {
                it.editText.clearFocus()
            }
        }
        if (!isValid) return false
        networkCandidate?.let { runNetworkValidation(it) }
        return isValid
    }

    fun validateField(et: EditText): Boolean {
        // Returns false for an EditText that is not a local candidate, including the network
        // field.
        return candidates.firstOrNull { it.editText == et }?.let { this.validateCandidate(it) } ?: false
    }

    private fun validateCandidate(candidate: ValidationCandidate): Boolean {
        val input = candidate.editText.text.toString().trim()
        // Empty input is decided here, before the type checks below run.
        if (input.isEmpty()) {
            return if (candidate.isRequired) {
                candidate.inputLayout.error = App.getAppContext().getString(R.string.er_field_required)
                false
            } else {
                true // empty field and not required
            }
        }
        when (candidate.type) {
            ValidationType.EMPTY -> {
                if (input.isEmpty()) {
                    candidate.inputLayout.error = App.getAppContext().getString(R.string.er_field_required)
                    return false
                }
            }

            ValidationType.PHONE -> {
                if (!UtilsValidator.isValidPhone(input)) {
                    candidate.inputLayout.error = App.getAppContext().getString(R.string.error_phone_incorrect)
                    return false
                }
            }

            ValidationType.PASSWORD -> {
                if (!UtilsValidator.isValidPassword(input)) {
                    when {
                        input.isEmpty() -> {
                            candidate.inputLayout.error = App.getAppContext().getString(R.string.er_pass_empty)
                        }

                        // Input of one to three characters gets the length message.
                        input.length < 4 -> {
                            candidate.inputLayout.error =
                                App.getAppContext().getString(R.string.error_length_password)
                        }
                    }
                    return false
                }
            }

            ValidationType.EMAIL -> {
                if (!UtilsValidator.isValidEmail(input)) {
                    candidate.inputLayout.error = App.getAppContext().getString(R.string.error_invalid_email)
                    return false
                }
            }

            // Network candidates pass local checks. Their rule runs in runNetworkValidation.
            ValidationType.API -> {
                // do nothing
            }
        }
        return true
    }

    /**
     * The first call builds a transparent dialog with a large progress bar tinted with
     * colorPrimary. Later calls show that same dialog again. If show throws, the dialog is dropped
     * so the next call rebuilds it.
     */
    private fun showLoading(context: Context) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context).apply {
                // Window features must be requested before content is set, so this comes before
                // setContentView.
                window?.requestFeature(Window.FEATURE_NO_TITLE)
                setCancelable(true)

                val relativeLayout = RelativeLayout(context).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    )
                }
                val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleLarge).apply {
                    indeterminateDrawable.setColorFilter(
                        ContextCompat.getColor(context, R.color.colorPrimary),
                        PorterDuff.Mode.SRC_IN
                    )
                }

                // Sizes here are raw pixels, so the bar measures 150 by 150 px whatever the screen
                // density.
                val progressBarLayoutParams = RelativeLayout.LayoutParams(150, 150).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

                relativeLayout.addView(progressBar, progressBarLayoutParams)

                window?.setContentView(relativeLayout, relativeLayout.layoutParams)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            loadingDialog?.show()
        } else {
            loadingDialog?.apply {
                try {
                    show()
                } catch (e: Exception) {
                    loadingDialog = null
                    Log.e("FieldsValidator", "showLoadingDialog: ", e)
                }
            }
        }
    }

    private fun hideLoading() {
        // Does nothing if the dialog was never created.
        loadingDialog?.dismiss()
    }

}
