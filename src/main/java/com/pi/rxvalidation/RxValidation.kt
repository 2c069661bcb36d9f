package com.pi.rxvalidation

import android.text.TextUtils
import android.util.Patterns
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.joda.time.DateTime

/**
 * A class that exposes static methods for validating the [TextView]s, comparing values, and verifying data condition.
 * Set up your list of validation Observables and use areAllEntriesValid to wait for all elements to return a true value.
 *
 */
object RxValidation {

    /**
     * Take a list of sources and see if they return true for all values
     *
     * @param sources a list of validation observables
     *
     * @return Observable that returns a true value if all sources returned a true value
     */
    @SafeVarargs
    @JvmStatic
    fun areAllEntriesValid(vararg sources: ObservableSource<Boolean>): Observable<Boolean> {
        // combineLatest emits only after every source has emitted at least once, then re-checks
        // all latest values whenever any source emits. Each value is cast to Boolean, so a source
        // of another type fails the stream.
        return Observable.combineLatest(listOf(*sources), Function { allObjectsValid(it) })
    }

    /**
     * Checks to see if an array of objects are all [Boolean.TRUE]
     *
     * @param objects an array of [Object]s
     *
     * @return if all objects passed in were [Boolean.TRUE]
     */
    @JvmStatic
    private fun allObjectsValid(objects: Array<Any>): Boolean = objects.map { it as Boolean }.all { it }

    /**
     * Performs validation of all sources and then informs the subscriber if there were any errors.
     *
     * @param onInvalid the callback that informs the User again that something is wrong
     * @param sources the list of sources to validate
     *
     * @return a [Single] with the first invalid [ValidationResult], or a valid one if every source is valid.
     * Only the first combined emission of the sources is used.
     */
    @SafeVarargs
    @JvmStatic
    fun validateOnce(onInvalid: (ValidationResult) -> Unit, vararg sources: ObservableSource<ValidationResult>): Single<ValidationResult> {
        // firstOrError takes the first combined emission only. If any source completes without
        // emitting, or no sources are given, the Single fails with NoSuchElementException.
        // onInvalid runs only for an invalid result, before the subscriber gets it.
        return Observable.combineLatest(listOf(*sources), Function { getFirstInvalidObject(it) ?: ValidationResult(true) })
                .firstOrError()
                .doOnSuccess { result -> if (!result.isValid) onInvalid.invoke(result) }
    }

    /**
     * Performs validation of all sources and then informs the subscriber if there were any errors.
     *
     * @param onInvalid the callback that informs the User again that something is wrong
     * @param sources the list of sources to validate
     *
     * @return a [Single] with the first invalid [ValidationResult], or a valid one if every source is valid.
     * Only the first combined emission of the sources is used.
     */
    @SafeVarargs
    @JvmStatic
    @Deprecated("Deprecated in favor of passing kotlin function instead of consumer object", ReplaceWith("validateOnce()"))
    fun validateOnce(onInvalid: Consumer<ValidationResult>, vararg sources: ObservableSource<ValidationResult>): Single<ValidationResult> {
        // Same flow as the function-based overload; only the callback type differs.
        return Observable.combineLatest(listOf(*sources), Function { getFirstInvalidObject(it) ?: ValidationResult(true) })
                .firstOrError()
                .doOnSuccess { result -> if (!result.isValid) onInvalid.accept(result) }
    }

    /**
     * Get the first invalid [ValidationResult].
     * If all results are valid, this will return a null object.
     *
     * @param objects the objects to test. -- must be strictly [ValidationResult]
     *
     * @return the first invalid object if there was one
     */
    @JvmStatic
    private fun getFirstInvalidObject(objects: Array<Any>): ValidationResult? {
        // Results are checked in the order the sources were passed, so with several invalid
        // sources the earliest one's message wins. A non-ValidationResult element throws
        // ClassCastException.
        return objects
                .map { it as ValidationResult }
                .firstOrNull { !it.isValid }
    }

    /**
     * Returns an Observable with the current text of a TextView
     *
     * @param textView the TextView or EditText to get text from
     *
     * @return an Observable that emits the whole text whenever it is changed
     */
    @JvmStatic
    fun getTextChangesAsString(textView: TextView): Observable<String> {
        // RxBinding's textChanges emits the current text on subscribe, so combined validators get
        // a value without waiting for the user to type.
        return RxTextView.textChanges(textView).map { it.toString() }
    }

    /**
     * Checks to see if an EditText field is filled with at least one non-whitespace character.
     *
     * @param editText the EditText entry
     *
     * @return a conditional boolean that tells you if the field is filled or not.
     */
    @JvmStatic
    fun isFieldFilled(editText: EditText): Observable<Boolean> {
        // Whitespace-only text counts as not filled, e.g. "   " gives false.
        return getTextChangesAsString(editText)
                .map { editable -> !editable.isBlank() }
    }

    /**
     * Maps each validity value to a [ValidationResult], attaching the error message when invalid.
     *
     * @param upstream the validity values
     * @param errorMessage the message used for invalid values
     */
    @JvmStatic
    fun withErrorMessage(upstream: Observable<Boolean>, errorMessage: String): Observable<ValidationResult> {
        // Each value maps to exactly one result. The message is null when valid and errorMessage
        // when invalid.
        return upstream.flatMap { isValid ->
            return@flatMap Observable.just(ValidationResult(isValid, if (isValid) null else errorMessage))
        }
    }

    /**
     * Checks to see if the field has at least min length of characters in it.
     *
     * @param editText the edit text field to check for be at least minLength
     * @param minLength the minimum limit for an entry to be valid.
     *
     * @return observable with the conditional status
     */
    @JvmStatic
    fun doesFieldHaveMinLength(editText: EditText, minLength: Int): Observable<Boolean> {
        // The isEmpty check means a minLength of 0 or less still needs one character. With
        // minLength 3, "ab" is false and "abc" is true. Spaces count toward the length.
        return getTextChangesAsString(editText)
                .map { changedPart -> !changedPart.isEmpty() && changedPart.length >= minLength }
    }

    /**
     * A method that checks to make sure if the phone number entry is valid.
     *
     * @param editText the EditText entry
     *
     * @return observable with the conditional status
     */
    @JvmStatic
    fun viewHasE164FormatPhoneNumber(editText: EditText): Observable<Boolean> {
        // Each text change yields exactly one Boolean from the inner one-item Observable.
        return getTextChangesAsString(editText)
                .flatMap { changedString -> isStringE164FormatPhoneNumber(changedString) }
    }

    /**
     * Checks to see if the entry is in E.164 form
     *
     * @param phoneNumber what to check if it's in E.164 format
     */
    @JvmStatic
    fun isStringE164FormatPhoneNumber(phoneNumber: String?): Observable<Boolean> {
        // Null is treated as empty and fails. The regex is applied to the formatted number: an
        // optional "+", a first digit 1-9, then 10 to 14 more digits, so 11 to 15 digits in all.
        // "+15551234567" (11 digits) passes and "5551234" fails.
        return Observable.just(phoneNumber ?: "")
                                .map { number -> StringFormatUtils.formatPhoneNumberAsE164(number) }
                                .map { number -> number.isNotEmpty() && Regex("^\\+?[1-9]\\d{10,14}\$").matches(number) }
    }

    /**
     * Checks to see if an EditText view has a properly defined email in it.
     *
     * @param editText the EditText view to check.
     *
     * @return whether the view has a properly defined email or not in it.
     */
    @JvmStatic
    fun viewHasEmail(editText: EditText): Observable<Boolean> {
        return getTextChangesAsString(editText)
                .flatMap { changedEntry -> isStringEmail(changedEntry) }
    }

    /**
     * Checks to see if the provided string is an email
     *
     * @param email the email to check
     *
     * @return true if a valid email
     */
    @JvmStatic
    fun isStringEmail(email: String?): Observable<Boolean> {
        // Null becomes empty, and blank input is rejected before the pattern is tried.
        return Observable.just(email ?: "")
                .map { e -> !e.isBlank() && Patterns.EMAIL_ADDRESS.matcher(e).matches() }
    }

    /**
     * Check if the dateTime is after the second time
     *
     * @param dateTime the time to check
     * @param secondTime reference time
     *
     * @return an Observable representing if dateTime is after secondTime
     */
    @JvmStatic
    fun isTimeAfter(dateTime: DateTime, secondTime: DateTime): Observable<Boolean> {
        // The comparison runs once, when this is called, not on subscribe. Equal instants give
        // false.
        return Observable.just(dateTime.isAfter(secondTime))
    }

    /**
     * A method that validates the date of dateTime is today or later.
     *
     * @param dateTime the time that you want to verify is after now.
     *
     * @return an observable that will tell if the dateTime is after now.
     */
    @JvmStatic
    fun isDateTimeAfterNow(dateTime: DateTime): Observable<Boolean> {
        // Only the calendar day is compared, so any time today passes. For example, day 40 of this
        // year passes when today is day 39, and any day of a later year passes.
        return Observable.just(dateTime.year > DateTime.now().year
                || (dateTime.year == DateTime.now().year
                && dateTime.dayOfYear >= DateTime.now().dayOfYear))
    }

    /**
     * A method that makes sure the time isn't before now. So, either today but in the future or tomorrow or after.
     *
     * @param dateTime what to test the time value on
     *
     * @return true if dateTime is today at or after the current second of the day, or on a later date
     */
    @JvmStatic
    fun isTimeAfterNow(dateTime: DateTime): Observable<Boolean> {
        // A time today in the same second as now still passes, because the same-day check uses >=.
        return Observable.just(isAfterCurrentTimeOnCurrentDate(dateTime) || isDateAfterToday(dateTime))
    }

    /**
     * It's after current time IF both dates are the same day and the time in dateTime is after the current time.
     * Otherwise, it is false.
     *
     * @param dateTime the time to test on
     *
     * @return the condition if it is after the current time on the current day
     */
    @JvmStatic
    private fun isAfterCurrentTimeOnCurrentDate(dateTime: DateTime): Boolean {
        // Both sides are cut to start of day, so this holds only for the same calendar date. The
        // later check then compares seconds within that day.
        return (dateTime.withTimeAtStartOfDay().isEqual(
                DateTime.now().withTimeAtStartOfDay()))
                && (dateTime.secondOfDay >= DateTime.now().secondOfDay)
    }

    /**
     * Checks if the date time entered is after today.
     *
     * @param dateTime the [DateTime] to check.
     *
     * @return true if so, false otherwise
     */
    @JvmStatic
    private fun isDateAfterToday(dateTime: DateTime): Boolean {
        // Cutting to start of day makes any time tomorrow count as after, while any time today
        // gives false.
        val thisTimeWithoutHourAndMinute = dateTime.withTimeAtStartOfDay()
        val nowWithoutHourAndMinute = DateTime.now().withTimeAtStartOfDay()

        return thisTimeWithoutHourAndMinute.isAfter(nowWithoutHourAndMinute) // just dates!
    }

    /**
     * Check if the dateTime is before the end of the period
     *
     * @param startTime the time to check
     * @param endTime the end of the period
     *
     * @return an Observable representing if startTime is before the date/time of end date/time
     */
    @JvmStatic
    fun isDateTimeBeforePeriodEnd(startTime: DateTime?, endTime: DateTime): Observable<Boolean> {
        // A null start is invalid, and equal start and end times give false.
        return Observable.just(startTime != null && startTime.isBefore(endTime))
    }

    /**
     * Get the condition of whether a checkbox is checked
     *
     * @param checkBox the checkbox to check the status of
     * @return observable representing if the checkbox has been checked
     */
    @JvmStatic
    fun isCheckboxChecked(checkBox: CheckBox): Observable<Boolean> {
        // RxBinding's checkedChanges emits the current checked state on subscribe, then each
        // change.
        return RxCompoundButton.checkedChanges(checkBox)
    }

    /**
     * Checks if the current text of an editText view is equal to a value.
     * Handles the TextUtils stuff for you
     *
     * @param editText the view to check
     * @param value the value to test the equality of
     */
    @JvmStatic
    fun isFieldEqualTo(editText: EditText, value: CharSequence): Observable<Boolean> {
        // TextUtils.equals compares the characters case-sensitively, so "Abc" is not equal to
        // "abc".
        return getTextChangesAsString(editText)
                .map { TextUtils.equals(it, value) }
    }

    /**
     * Depending on the predicate's truth, tell if it's true or not.
     *
     * @param predicate the operation you want the truth of
     *
     * @return conditional pass through
     */
    @JvmStatic
    fun isTrue(predicate: Boolean): Observable<Boolean> = Observable.fromCallable { predicate }
}
