/*
 * Shows the signed-in user's report card inside HomeActivity, filling the hooks of
 * AbstractReportCardFragment with the user report card request and with profile values read from
 * UserManager and PreferencesManager. When the view is created it either hides the card and asks
 * the activity for a profile dialog, or shows a one-time introduction, and then wires the share,
 * camera, messages, challenges, score and public-profile controls. A new profile picture goes from
 * a permission request to an image chooser, into one cache file, through a size check and a
 * multipart upload, and the returned URL is loaded as the banner. The unread-message receiver is
 * registered in onResume and unregistered in onPause, and network subscriptions are disposed with
 * onStopDisposable.
 */
package com.pi.reperformance.reportcard

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.appbar.AppBarLayout
import com.pi.general.CaptureMediaUtils
import com.pi.general.IntentUtils
import com.pi.general.SimpleDialogFragment
import com.pi.general.hide
import com.pi.general.images.ImageUtils
import com.pi.general.show
import com.pi.general.toggleVisibility
import com.pi.reperformance.R
import com.pi.reperformance.challenges.ChallengesActivity
import com.pi.reperformance.chat.AllMessagesActivity
import com.pi.reperformance.home.HomeActivity
import com.pi.reperformance.managers.PreferencesManager
import com.pi.reperformance.managers.UnreadCountManager
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Gender
import com.pi.reperformance.models.Lifestyle
import com.pi.reperformance.models.Unit
import com.pi.reperformance.models.Weight
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.PostSetVisibilityRequest
import com.pi.reperformance.network.models.responses.GetReportCardResponse
import com.pi.rx.disposeWith
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import timber.log.Timber

class UserReportCardFragment : AbstractReportCardFragment<HomeActivity>() {

  /**
   * Assigned in initFile at the end of onViewCreated; the chooser, the gallery copy and the upload
   * all read and write this one file, so none of them may run before the view is created.
   */
  private lateinit var imageFile: File

  /**
   * Registered only between onResume and onPause, so the indicator is refreshed by broadcasts only
   * while the fragment is resumed.
   */
  private val unreadCountUpdateBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      updateUnreadMessagesIndicator()
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_user_report_card, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // An incomplete profile hides both the app bar and the card, and the introduction is skipped;
    // it appears only once the profile is complete and the viewed flag has not been set.
    if (!UserManager.isProfileComplete) {
      requireView().findViewById<AppBarLayout>(R.id.appBarReportCard).visibility = View.GONE
      requireView().findViewById<ConstraintLayout>(R.id.vReportCard).visibility = View.GONE
      parentActivity.showProfileDialog(R.string.report_profile_warning)
    } else if (!UserManager.hasViewedScreen(UserManager.PREFERENCE_REPORT_CARD_VIEWED)) {
      showReportCardIntroduction()
    }

    requireView().findViewById<AppCompatImageView>(R.id.ivReportShare).setOnClickListener {
      shareReportCard()
    }

    requireView().findViewById<AppCompatImageView>(R.id.ivCamera).setOnClickListener {
      getPermissionsAndSelectMedia()
    }

    requireView().findViewById<ConstraintLayout>(R.id.vReportMessage).setOnClickListener {
      startActivity(Intent(activity, AllMessagesActivity::class.java))
    }

    requireView().findViewById<AppCompatButton>(R.id.vReportChallenges).setOnClickListener {
      startActivity(Intent(activity, ChallengesActivity::class.java))
    }

    requireView().findViewById<AppCompatButton>(R.id.bReportMyLatestScores).setOnClickListener {
      // The extra is true here for latest scores and false for best scores.
      val intent = Intent(activity, MyScoresActivity::class.java)
          .putExtra(MyScoresActivity.EXTRA_LATEST_SCORE, true)
      startActivity(intent)
    }

    requireView().findViewById<AppCompatButton>(R.id.bReportMyBestScores).setOnClickListener {
      val intent = Intent(activity, MyScoresActivity::class.java)
          .putExtra(MyScoresActivity.EXTRA_LATEST_SCORE, false)
      startActivity(intent)
    }

    // The saved state is applied before the listener is attached, so setting it does not send a
    // visibility request.
    requireView().findViewById<SwitchCompat>(R.id.sReportPublic).isChecked =
        UserManager.isProfilePublic
    requireView().findViewById<SwitchCompat>(R.id.sReportPublic)
        .setOnCheckedChangeListener { _, isChecked: Boolean ->
          setProfilePublic(isChecked)
        }

    initFile(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()

    // The indicator is also refreshed right away because any broadcast sent while paused was
    // missed.
    context?.registerReceiver(unreadCountUpdateBroadcastReceiver,
        IntentFilter(UnreadCountManager.ACTION_UNREAD_COUNT_UPDATE))
    updateUnreadMessagesIndicator()
  }

  override fun onPause() {
    super.onPause()

    context?.unregisterReceiver(unreadCountUpdateBroadcastReceiver)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      REQUEST_CODE_GET_IMAGE -> {
        // Camera results are read from imageFile, while gallery results arrive as a Uri and are
        // copied into it first; when the helper handles neither, the error is shown only for
        // RESULT_OK, so a cancelled chooser stays silent.
        if (!CaptureMediaUtils.onChooseMediaResult(data, imageFile,
                { handleSelectedImage() }, { loadGalleryImage(it) })
        ) {
          if (resultCode == Activity.RESULT_OK) parentActivity.showMessage(getString(R.string.error_no_application))
        }
      }
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun setupBanner() {
    // userId!! throws if no user id is stored; a failed request is only logged, and a null or
    // empty URL leaves the banner as it is.
    NetworkManager.API.getProfileImage(UserManager.userId!!)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .map { it.data.imageUrl }
        .subscribeBy(onError = { Timber.e(it) }, onSuccess = { imageUrl ->
          if (!TextUtils.isEmpty(imageUrl)) {
            loadProfilePicture(imageUrl)
          }
        })
        .disposeWith(onStopDisposable)
  }

  override fun getReportCardSingle(): Single<GetReportCardResponse> =
      NetworkManager.API.getUserReportCard()

  override fun getLifestyle(): Lifestyle? = UserManager.lifestyle

  override fun getDisplayName(): String? = UserManager.displayName

  override fun getGender(): Gender? = UserManager.gender

  /**
   * The age is stored as a string, so a value that is not a whole number makes toInt throw.
   */
  override fun getAge(): Int? =
      PreferencesManager.getPreferences()
          .getString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_AGE, null)
          ?.toInt()

  /**
   * Returns 0 rather than null when either the value or the unit is missing; otherwise the stored
   * weight is converted so the result is always in pounds.
   */
  override fun getWeight(): Int? {
    val weightValue = UserManager.weight
    val weightUnit = UserManager.weightUnits

    return if (weightValue == null || weightUnit == null) {
      0
    } else {
      Weight(
          weight = weightValue,
          unit = Unit.parse(weightUnit)
      ).convertTo(Unit.LBS).weight
    }
  }

  /**
   * The viewed flag is written only in the OK handler, so the introduction is not marked as seen
   * until that button is pressed.
   */
  private fun showReportCardIntroduction() {
    SimpleDialogFragment.newInstance(true, true).apply {
      getDialogBuilder(this@UserReportCardFragment.requireContext())
          .setTitle(R.string.report_title)
          .setMessage(R.string.report_introduction)
          .setPositiveButton(android.R.string.ok) { _, _ ->
            UserManager.setViewedScreen(UserManager.PREFERENCE_REPORT_CARD_VIEWED)
          }
    }.show(requireFragmentManager(), "REPORT_CARD_INTRODUCTION")
  }

  private fun shareReportCard() {
    // reportCardBitmap is inherited and stays null until the card has been drawn, in which case a
    // toast is shown instead of a share sheet.
    if (reportCardBitmap != null) {
      IntentUtils.shareImageAndText(
          context = parentActivity,
          uri = ImageUtils.getBitmapUriForShare(parentActivity, reportCardBitmap!!),
          title = getString(R.string.share),
          message = getString(R.string.report_share_description)
      )
    } else {
      Toast.makeText(
          parentActivity,
          R.string.error_reportcard_share,
          Toast.LENGTH_LONG
      ).show()
    }
  }

  /**
   * The switch has already moved when this runs; UserManager is updated only on success, and on
   * failure the switch is put back to the old value.
   */
  fun setProfilePublic(isPublic: Boolean) {
    val request = PostSetVisibilityRequest(isPublic)
    NetworkManager.API.setProfileVisibility(request)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { requireView().findViewById<ProgressBar>(R.id.pbLoading).show() }
        .doFinally { requireView().findViewById<ProgressBar>(R.id.pbLoading).hide() }
        .subscribeBy(
            onSuccess = { UserManager.setProfilePublic(isPublic) },
            onError = {
              parentActivity.showError(it)
              requireView().findViewById<SwitchCompat>(R.id.sReportPublic)
                  .setOnCheckedChangeListener(null)
              requireView().findViewById<SwitchCompat>(R.id.sReportPublic).isChecked = !isPublic
              requireView().findViewById<SwitchCompat>(R.id.sReportPublic)
                  .setOnCheckedChangeListener { _, isChecked: Boolean -> setProfilePublic(isChecked) }
            }
        )
        .disposeWith(onStopDisposable)
  }

  private fun updateUnreadMessagesIndicator() {
    // The indicator is visible only while the unread count is above zero.
    requireView().findViewById<AppCompatImageView>(R.id.ivUnreadIndicator)
        .toggleVisibility(UnreadCountManager.getUnreadCount() > 0)
  }

  private fun initFile(savedInstanceState: Bundle?) {
    // The same cache file is reused for every pick, so each new image overwrites the previous one.
    imageFile = File(parentActivity.cacheDir, IMAGE_FILENAME)

    if (!imageFile.exists()) {
      imageFile.parentFile!!.mkdir()
    }

    // A fresh start removes a leftover photo, while a recreated fragment keeps the file, since a
    // camera result may still be on its way to it.
    if (savedInstanceState == null) {
      if (imageFile.exists()) {
        imageFile.delete()
      }
    }
  }

  private fun getPermissionsAndSelectMedia() {
    // requestEachCombined emits one Permission that is granted only when all three are granted;
    // firstOrError takes that single result, and a denial is silently ignored.
    RxPermissions(requireActivity()).requestEachCombined(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
        .firstOrError()
        .subscribeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onSuccess = { result: Permission ->
              if (result.granted) {
                try {
                  startActivityForResult(
                      CaptureMediaUtils.getImageChooserIntent(
                          chooserTitle = getString(R.string.report_take_picture),
                          context = requireContext(),
                          file = imageFile,
                          authority = "com.pi.reperformance.fileprovider"
                      ), REQUEST_CODE_GET_IMAGE
                  )
                } catch (e: ActivityNotFoundException) {
                  // No installed app can handle the chooser intent; any other failure is only
                  // logged.
                  parentActivity.showMessage(getString(R.string.error_no_application))
                } catch (e: Exception) {
                  Timber.e(e)
                }
              }
            },
            onError = Timber::e
        )
        .disposeWith(onStopDisposable)
  }

  /**
   * Copies the picked content into imageFile in 1024-byte chunks until read returns -1 at end of
   * stream, then goes on to the same check and upload as a camera photo.
   */
  private fun loadGalleryImage(uri: Uri) {
    val imageStream = parentActivity.contentResolver.openInputStream(uri)
    val fileOutputStream = FileOutputStream(imageFile)
    val buff = ByteArray(1024)
    var read = imageStream.read(buff)

    while (read > 0) {
      fileOutputStream.write(buff, 0, read)
      read = imageStream.read(buff)
    }
    fileOutputStream.close()
    imageStream.close()
    handleSelectedImage()
  }

  private fun handleSelectedImage() {
    // A missing file means nothing was captured, so nothing happens.
    if (imageFile.exists()) {
      if (isFileSizeValid(imageFile)) {
        uploadImage()
      } else {
        // Display error message and delete file.
        handleFileSizeExceed(imageFile)
      }
    }
  }

  /**
   * Adds 1 MB to the file size before comparing with the 20 MB limit: a 19 MB file gives 20.0 and
   * passes, a 19.5 MB file gives 20.5 and fails, so files up to 19 MB are accepted.
   * handleSelectedImage checks existence first, so the exception is not reached from there.
   */
  private fun isFileSizeValid(file: File): Boolean {
    if (!file.exists()) {
      throw IllegalStateException("the file does not exist")
    }

    return ((1.0 + (file.length().toDouble() / (1024 * 1024))) <= IMAGE_SIZE_LIMIT_MB)
  }

  private fun handleFileSizeExceed(file: File) {
    SimpleDialogFragment().apply {
      getDialogBuilder(this@UserReportCardFragment.requireActivity())
          .setMessage(R.string.error_image_exceed_size)
          .setPositiveButton(android.R.string.ok, null)
          .create()
    }.show(requireActivity().supportFragmentManager, "SIZE_EXCEED")
    // The oversized file is deleted right after the dialog is shown, so it cannot be uploaded
    // later by mistake.
    file.delete()
  }

  private fun uploadImage() {
    // A null part means the file vanished between the size check and here, which is reported as a
    // message.
    val imagePart = getImagePart()
    if (imagePart != null) {
      NetworkManager.API.submitProfileImage(imagePart)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .map { it.data.imageUrl }
          .doOnSubscribe { requireView().findViewById<ProgressBar>(R.id.pbLoading).show() }
          .doFinally { requireView().findViewById<ProgressBar>(R.id.pbLoading).hide() }
          .subscribeBy(
              onSuccess = { imageUrl -> loadProfilePicture(imageUrl) },
              onError = parentActivity::showError
          )
          .disposeWith(onStopDisposable)
    } else {
      parentActivity.showMessage(getString(R.string.error_image_doesnt_exist))
    }
  }

  /**
   * The part is always named image, uses the cache file name and is declared image/jpeg, whatever
   * the format of the picked image.
   */
  private fun getImagePart(): MultipartBody.Part? =
      if (!imageFile.exists()) {
        null
      } else {
        val mimeType = MediaType.parse("image/jpeg")
        val requestFile = RequestBody.create(mimeType, imageFile)
        MultipartBody.Part.createFormData("image", imageFile.name, requestFile)
      }

  companion object {
    /**
     * Name of the single cache file shared by capture, gallery copy and upload.
     */
    private const val IMAGE_FILENAME = "photo.jpg"
    /**
     * Limit in megabytes used by isFileSizeValid, which adds 1 MB to the file size before
     * comparing.
     */
    private const val IMAGE_SIZE_LIMIT_MB = 20L
    /**
     * Matched in onActivityResult; other request codes go to the superclass.
     */
    private const val REQUEST_CODE_GET_IMAGE = 1
  }
}
