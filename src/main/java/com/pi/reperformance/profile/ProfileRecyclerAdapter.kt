/*
 * Builds the profile screen as a fixed, ordered list of row markers and turns each marker into its
 * own view. A row's class in `data` picks a view-type number in getItemViewType, RecyclerView
 * hands that number to onCreateViewHolder to inflate the matching holder, and onBindViewHolder
 * then dispatches on the holder's class. Holders reach the owning fragment only through the weak
 * `fragment` reference, to start activities, swap in a fragment, trigger a profile action or tie a
 * subscription to its disposable. The credits request is shared by every bind through one cached
 * source.
 */
package com.pi.reperformance.profile

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.pi.general.animation.AnimateViewVisibility
import com.pi.reperformance.GlideApp
import com.pi.reperformance.R
import com.pi.reperformance.challenges.ChallengesActivity
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.ProfileCategory
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.ourvalue.OurValueFragment
import com.pi.reperformance.profile.achievements.AchievementsActivity
import com.pi.reperformance.profile.questions.ProfileQuestionsActivity
import com.pi.rx.disposeWith

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.Locale

import kotlinx.android.synthetic.main.item_button.view.*
import kotlinx.android.synthetic.main.item_credits.view.*
import kotlinx.android.synthetic.main.item_logout.view.*
import kotlinx.android.synthetic.main.item_profile.view.*
import kotlinx.android.synthetic.main.item_profile_challenges.view.*
import kotlinx.android.synthetic.main.item_profile_type.view.*

import timber.log.Timber

/**
 * Only a weak reference to the fragment is kept, so a click after the fragment is gone reaches no
 * fragment methods.
 */
class ProfileRecyclerAdapter(parentFragment: ProfileFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The row-kind numbers are returned by getItemViewType and switched on in onCreateViewHolder,
     * so each must stay distinct. ANIMATION_DURATION_MSEC is the fade-in length for the credits
     * row.
     */
    companion object {
        private const val VIEW_TYPE_LIFESTYLE = 1
        private const val VIEW_TYPE_PROFILE = 2
        private const val VIEW_TYPE_ACHIEVEMENTS = 3
        private const val VIEW_TYPE_CREDITS = 4
        private const val VIEW_TYPE_LOG_OUT = 5
        private const val VIEW_TYPE_DIVIDER = 6
        private const val VIEW_TYPE_OUR_VALUE = 7
        private const val VIEW_TYPE_CHALLENGES = 8
        private const val VIEW_TYPE_DEBUG = 9
        private const val ANIMATION_DURATION_MSEC = 200
    }

    /**
     * Marker types: only ProfileQuestionItem carries data (its category); every other row is
     * identified by its class alone.
     */
    private abstract class AdapterItem

    private class LifestyleTypeItem : AdapterItem()
    private class ProfileQuestionItem(val profileCategory: ProfileCategory) : AdapterItem()
    private class AchievementsItem : AdapterItem()
    private class ChallengesItem : AdapterItem()
    private class OurValueItem : AdapterItem()
    private class CreditsItem : AdapterItem()
    private class LogOutItem : AdapterItem()
    private class DebugItem : AdapterItem()
    private class DividerItem : AdapterItem()

    val fragment = WeakReference(parentFragment)
    /**
     * With cache(), the first subscription runs the request and later subscriptions replay its
     * stored outcome. Every rebind of the credits row therefore shows the same result for this
     * adapter's lifetime, fetched with the token read when the adapter was built.
     */
    private val cachedUserCredits = NetworkManager.API.getCredits(UserManager.token).cache()

    /**
     * The order here is the on-screen order, and positions index straight into this list. For
     * example, position 0 is the header, 1 to 4 are the four question categories, 5 is the divider
     * and 10 is logout, giving getItemCount() 11.
     */
    private val data = mutableListOf<AdapterItem>(
        LifestyleTypeItem(),
        ProfileQuestionItem(ProfileCategory.BASIC_INFO),
        ProfileQuestionItem(ProfileCategory.NUTRITION),
        ProfileQuestionItem(ProfileCategory.LIFE_STYLE),
        ProfileQuestionItem(ProfileCategory.EXERCISE),
        DividerItem(),
        CreditsItem(),
        AchievementsItem(),
        ChallengesItem(),
        OurValueItem(),
        LogOutItem()
    )

    /**
     * Adding a row kind needs a constant, a branch here, one in getItemViewType and, if it binds
     * anything, one in onBindViewHolder. An unmapped number throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {

            VIEW_TYPE_LIFESTYLE -> LifestyleTypeViewHolder(parent)

            VIEW_TYPE_PROFILE -> ProfileQuestionViewHolder(parent)

            VIEW_TYPE_ACHIEVEMENTS -> AchievementViewHolder(parent)

            VIEW_TYPE_CREDITS -> CreditsViewHolder(parent)

            VIEW_TYPE_LOG_OUT -> LogoutViewHolder(parent)

            VIEW_TYPE_DEBUG -> DebugViewHolder(parent)

            VIEW_TYPE_DIVIDER -> DashedDividerViewHolder(parent)

            VIEW_TYPE_OUR_VALUE -> OurValueViewHolder(parent)

            VIEW_TYPE_CHALLENGES -> ChallengeViewHolder(parent)

            else -> throw RuntimeException("onCreateViewHolder was not setup properly")
        }
    }

    /**
     * The cast is sound because a ProfileQuestionViewHolder is only created for VIEW_TYPE_PROFILE,
     * which only ProfileQuestionItem yields. The divider has no branch because it has nothing to
     * bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when(holder) {
            is LifestyleTypeViewHolder -> holder.bindViewHolder()
            is ProfileQuestionViewHolder -> holder.bindViewHolder((data[position] as ProfileQuestionItem).profileCategory)
            is AchievementViewHolder -> holder.bindViewHolder()
            is ChallengeViewHolder -> holder.bindViewHolder()
            is OurValueViewHolder -> holder.bindViewHolder()
            is CreditsViewHolder -> holder.bindViewHolder()
            is LogoutViewHolder -> holder.bindViewHolder()
            is DebugViewHolder -> holder.bindViewHolder()
        }
    }

    /**
     * The else branch throws for any AdapterItem subclass not listed here.
     */
    override fun getItemViewType(position: Int) =
        when (data[position]) {

            is LifestyleTypeItem -> VIEW_TYPE_LIFESTYLE

            is ProfileQuestionItem -> VIEW_TYPE_PROFILE

            is DividerItem -> VIEW_TYPE_DIVIDER

            is AchievementsItem -> VIEW_TYPE_ACHIEVEMENTS

            is OurValueItem -> VIEW_TYPE_OUR_VALUE

            is ChallengesItem -> VIEW_TYPE_CHALLENGES

            is CreditsItem -> VIEW_TYPE_CREDITS

            is LogOutItem -> VIEW_TYPE_LOG_OUT

            is DebugItem -> VIEW_TYPE_DEBUG

            else -> throw RuntimeException("getItemViewType was not set up correctly")
        }

    override fun getItemCount(): Int = data.size

    private inner class LifestyleTypeViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile_type, parent, false)) {

        fun bindViewHolder() {

            val lifestyle = UserManager.lifestyle

            // Each branch sets all three views, so a recycled header never keeps the previous
            // image, title or check state. Resource 0 leaves the background empty.
            if (lifestyle == null) {

                itemView.ivProfileHeaderBackground.setImageResource(0)
                itemView.tvProfileHeaderLifestyleCategory.setText(R.string.not_applicable)
                itemView.ivProfileHeaderCheck.setImageResource(R.drawable.check_inactive)

            } else {

                // Glide loads the hero image asynchronously and cross-fades it into the
                // background.
                GlideApp.with(itemView.ivProfileHeaderBackground)
                    .load(lifestyle.profileHeroImage)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemView.ivProfileHeaderBackground)

                itemView.tvProfileHeaderLifestyleCategory.setText(lifestyle.title)

                itemView.ivProfileHeaderCheck.setImageResource(R.drawable.check_active)
            }
        }
    }

    inner class ProfileQuestionViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false)) {

        fun bindViewHolder(profileCategory: ProfileCategory) {

            itemView.ivProfileIcon.setImageResource(profileCategory.icon)
            itemView.tvProfileTitle.setText(profileCategory.title)

            val profileCategoryPreferenceKeys = profileCategory.profileCategoryPreferenceKeys

            // Both visibilities are set because holders are reused across categories. GONE also
            // frees the check mark's space.
            if(UserManager.isProfileSectionComplete(profileCategoryPreferenceKeys)) {
                itemView.ivProfileCheck.visibility = View.VISIBLE
            } else {
                itemView.ivProfileCheck.visibility = View.GONE
            }

            itemView.setOnClickListener {

                // The category travels as an extra so the questions screen knows which section to
                // open.
                val intent = Intent(itemView.context, ProfileQuestionsActivity::class.java)
                    .putExtra(ProfileQuestionsActivity.EXTRA_OPTION_SELECTED, profileCategory)

                // The questions screen returns its result to the fragment.
                fragment.get()?.startActivityForResult(intent, ProfileFragment.REQUEST_CODE_PROFILE)
            }
        }
    }

    /**
     * The button keeps its label from the layout. Separate view types keep this holder from
     * sharing a pool with OurValueViewHolder, so that holder's relabel never reaches this row.
     */
    inner class AchievementViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_button, parent, false)) {

        fun bindViewHolder() {

            itemView.bProfileButton.setOnClickListener {
                val intent = Intent(fragment.get()?.activity, AchievementsActivity::class.java)
                fragment.get()?.startActivity(intent)
            }
        }
    }

    inner class ChallengeViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile_challenges, parent, false)) {

        fun bindViewHolder() {

            itemView.bProfileChallenges.setOnClickListener {
                val intent = Intent(itemView.context, ChallengesActivity::class.java)
                fragment.get()?.startActivity(intent)
            }
        }
    }

    inner class OurValueViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_button, parent, false)) {

        fun bindViewHolder() {

            // This holder reuses the achievements button layout, so the label is set on every
            // bind.
            itemView.bProfileButton.setText(R.string.our_value)

            itemView.bProfileButton.setOnClickListener {
                // The fragment is shown in content_layout through the parent activity, only if
                // both the fragment and its parent activity still exist.
                fragment.get()?.parentActivity?.showFragmentSlide(OurValueFragment(), R.id.content_layout, true)
            }
        }
    }

    inner class CreditsViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_credits, parent, false)) {

        fun bindViewHolder() {

            // Each bind subscribes again to the cached source. The work runs on the io scheduler,
            // and results come back on the main thread so views can be touched. On error the
            // failure is only logged and the row is not faded in.
            cachedUserCredits
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { Timber.e(it) },
                    onSuccess = { response ->
                        AnimateViewVisibility.animateViewVisible(itemView, ANIMATION_DURATION_MSEC)
                        itemView.tvProfileCredits.text = String.format(Locale.getDefault(), "%d", response.data.credits)
                        itemView.tvProfileDollarValue.text = itemView.context.getString(R.string.profile_dollar_value_amount, response.data.dollars)
                    }
                ).disposeWith(fragment.get()?.onStopDisposable)
        }
    }

    inner class LogoutViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_logout, parent, false)) {

        fun bindViewHolder() {

            // App-level user state is cleared first, then the Facebook SDK session and the
            // Firebase sign-in are ended. No navigation happens here.
            itemView.bProfileLogout.setOnClickListener {
                UserManager.logout(itemView.context)

                LoginManager.getInstance().logOut()
                FirebaseAuth.getInstance().signOut()
            }
        }
    }

    /**
     * This row reuses the logout layout with a relabelled button that asks the fragment to create
     * a random profile.
     */
    inner class DebugViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_logout, parent, false)) {

        fun bindViewHolder() {

            itemView.bProfileLogout.text = "Debug: Create Profile"

            itemView.bProfileLogout.setOnClickListener {
                fragment.get()?.createRandomProfile()
            }
        }
    }

    /**
     * Only inflates the dashed divider layout; no binding is needed.
     */
    private inner class DashedDividerViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dashed_divider, parent, false))

}
