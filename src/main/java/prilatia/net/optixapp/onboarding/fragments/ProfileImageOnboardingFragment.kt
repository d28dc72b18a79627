/*
 * Lets the member pick a profile photo from the gallery or the camera, shows it at once, and
 * uploads it only when the page is saved. The picker delegate gets results through
 * onActivityResult and passes them to the callback set in buildPage, which stores the file in
 * photo. Saving without a new photo moves on, unless a profile image is required and the profile
 * still has the default photo. With a new photo, saving scales the image down and uploads it
 * through the user repository; on success it clears photo and sends ImageUploadedEvent on RxBus.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.PhotoPickerActivityDelegate
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.utilities.rx.RxBus
import java.io.File

/**
 * The profile photo: picked from the gallery or the camera and uploaded when the page is saved.
 */
class ProfileImageOnboardingFragment : ProfileOnboardingFragment() {

    private val photoPicker = PhotoPickerActivityDelegate()
    private val disposable = CompositeDisposable()
    /**
     * Null until a photo is picked, and null again after a successful upload.
     */
    private var photo: File? = null
    private lateinit var imageView: ImageView

    override fun title() = getString(R.string.profileOptionImage) to getString(R.string.profileOptionImage_hint)

    override fun buildPage() {
        imageView = ImageView(context).apply { id = R.id.onboardingImage }
        fields.addView(imageView, LinearLayout.LayoutParams(AppUtil.dpToPixel(120f), AppUtil.dpToPixel(120f)))
        // The default photo is not loaded; only a photo of the member's own is shown.
        imageView.loadCenterCrop(viewModel.userDetails?.image?.takeUnless { User.isUsingDefaultPhoto(it) })
        addButton(R.id.onboardingChoosePhoto, getString(R.string.onboarding_choose_photo)) { photoPicker.openGallery(requireActivity()) }
        addButton(R.id.onboardingTakePhoto, getString(R.string.onboarding_take_photo)) {
            // openCamera returns false when the camera can't be opened, and a toast is shown then.
            if (!photoPicker.openCamera(requireActivity())) refuse(getString(R.string.onboarding_photo_failed))
        }
        photoPicker.setResultCallback(object : PhotoPickerActivityDelegate.ResultCallback {
            override fun onSuccess(file: File) {
                photo = file
                imageView.setImageURI(Uri.fromFile(file))
            }

            override fun onError(throwable: Throwable) = refuse(getString(R.string.onboarding_photo_failed))
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs after the base onResume has attached the view model.
        viewModel.subscribeOnDataChanges()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes each activity result to the delegate, which reports to the callback set in
        // buildPage.
        photoPicker.onActivityResult(requireActivity(), requestCode, resultCode, data)
    }

    override fun onDestroy() {
        disposable.clear()
        photoPicker.release()
        super.onDestroy()
    }

    /** Without a new photo, a required photo must already be on the profile. */
    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSave = closeAfter
        val file = photo ?: return if (ProfileOptions.isFieldRequired(requireContext(), ProfileItemType.IMAGE) &&
            User.isUsingDefaultPhoto(viewModel.userDetails?.image)) refuse(getString(R.string.profileValidationError_requireImage)) else nextFragment()
        showRefreshing(true, false)
        // Decoded at a reduced size, within about 800 by 800 pixels, before the upload.
        val bitmap = PhotoUtil.decodeSampledBitmapFromUri(requireContext(), Uri.fromFile(file), 800, 800)
        disposable.add(container.userRepository.setProfilePic(bitmap).subscribe({
            photo = null
            RxBus.instance().send(Events.ImageUploadedEvent())
        }, {
            // On failure the spinner stops and photo is kept, so saving again uploads the same
            // file.
            showRefreshing(false, false)
            showError(-999, getString(R.string.onboarding_photo_failed), it.message)
        }))
    }

    companion object {
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = ProfileImageOnboardingFragment().withPage(assets, pageData)
    }
}
