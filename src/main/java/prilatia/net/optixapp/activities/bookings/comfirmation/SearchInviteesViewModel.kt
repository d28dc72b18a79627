/*
 * Drives an invitee search that updates as the user types. Text passed to searchVenues goes into a
 * subject, is debounced, and each settled query is mapped to one combined list for the view: with
 * empty text, the signed-in member's team suggestions; otherwise, the server's member search,
 * matching device contacts and possibly the typed e-mail itself. onViewAttached starts this
 * pipeline and onViewDetached clears it and drops the view, so the two calls must alternate. Any
 * error ends the pipeline and is passed to the view as a code and message.
 */
package prilatia.net.optixapp.activities.bookings.comfirmation

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.activities.bookings.comfirmation.contacts.ContactItemType
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle

class SearchInviteesViewModel(
    private val app: PrilatiaApplication,
    private val userRepository: UserRepository,
    private val teamRepository: TeamRepository
) : SearchInviteesLifecycle.ViewModel {


    /**
     * Set only between attach and detach, so every callback uses a safe call and is skipped once
     * detached.
     */
    private var view: SearchInviteesLifecycle.View? = null

    /**
     * Only _ID and PHOTO_URI from this projection are read back in contactSearch.
     */
    private val projection: Array<String>

    /**
     * clear() rather than dispose() on detach leaves this container usable, so a later attach can
     * add a fresh subscription.
     */
    private val disposable = CompositeDisposable()

    /**
     * A PublishSubject drops values that arrive with no subscriber, so search text sent before
     * onViewAttached or after onViewDetached is lost.
     */
    private val bus = PublishSubject.create<String>()

    private val user:User

    init {
        this.projection = arrayOf(ContactsContract.Contacts._ID,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ContactsContract.Contacts.DISPLAY_NAME else ContactsContract.Data.DATA1,
                ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.PHOTO_URI)
        // Read once at construction; teamSearch always uses this member id.
        this.user = APIAuthService.getAuthenticatedUser(app)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws ClassCastException if the attached view is not a SearchInviteesLifecycle.View.
        this.view = callback as SearchInviteesLifecycle.View

        // Each call adds another subscription, so attaching twice without a detach would send
        // every result to the view twice.
        initiateBus()
    }

    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    private fun initiateBus(){
        // debounce only passes a value after 400 ms without new input: typing "a", "ab", "abc"
        // within that window runs one search for "abc". switchMap then drops a search still in
        // flight when a newer query arrives, so older results cannot replace newer ones.
        disposable.add(bus
                .toFlowable(BackpressureStrategy.BUFFER)
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap { filter ->
                    combineSearch(filter)
                }
                .subscribe({
                    view?.showContactList(it)
                },
                      {
                          // An error ends the subscription, so later searchVenues calls get no
                          // results until the view is attached again.
                          handleErrors(it)
                      }))
    }

    override fun searchVenues(filter: String) {
        // Returns at once; results arrive later through showContactList.
        bus.onNext(filter)
    }

    private fun teamSearch(): Flowable<ArrayList<ContactItem>> {
        // Only the member's first organization is used; a member with none yields an empty list
        // rather than an error.
        return userRepository.getMember(user.memberId, true)
                .flatMap { member ->
                    if (member.organizationArrayList.size > 0) {
                        teamRepository.getTeamMember(member.organizationArrayList[0].organizationId) }
                    else {
                        Flowable.just(ArrayList())
                    }
                }
                .map { result ->
                    val teamSearchList = ArrayList<ContactItem>()
                    // This lambda's user is a team member and hides the field of the same name.
                    result.forEach { user ->
                        val contactItem = ContactItem()
                        // Marked as suggestions so they can be told apart from PHONE_CONTACTS
                        // entries.
                        contactItem.type = ContactItemType.SUGGESTION_CONTACTS
                        contactItem.firstname = user.firstname
                        contactItem.lastname = user.lastname
                        contactItem.emailAddress = user.email
                        contactItem.imagePath = user.imagePath
                        contactItem.phoneNumber = user.phone
                        contactItem.userId = user.userId

                        teamSearchList.add(contactItem)
                    }
                    teamSearchList
                }
    }

    /**
     * Runs synchronously on the calling thread and returns an empty list when READ_CONTACTS is not
     * granted, when the query yields no cursor, or when the filter is null or empty.
     */
    private fun contactSearch(filter: String?): ArrayList<ContactItem> {
        val invitees = ArrayList<ContactItem>()

        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return invitees
        }

        val contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter))
        val cursor = app.contentResolver.query(
                contentUri, projection,
                null, null, null) ?: return invitees

        // The check comes after the query, so the cursor must be closed here; with an empty filter
        // only team suggestions are shown.
        if (filter == null || filter.isEmpty()) {
            cursor.close()
            return invitees
        }

        while (cursor.moveToNext()) {
            val contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))

            val contactItem = ContactItem()
            contactItem.type = ContactItemType.PHONE_CONTACTS

            // Second query per contact, for its structured-name row; only the first such row is
            // read.
            val csr = app.contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", arrayOf(contact_id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null)
            if (csr != null) {
                if (csr.moveToNext()) {
                    contactItem.firstname = csr.getString(csr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                    contactItem.lastname = csr.getString(csr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
                }
                csr.close()
            }
            // Names default to "" so that copies made below and the view never see null.
            if (contactItem.firstname == null) {
                contactItem.firstname = ""
            }
            if (contactItem.lastname == null) {
                contactItem.lastname = ""
            }

            // Only the first entry of a contact keeps the photo; the copies made below have no
            // imagePath.
            val profile_photo = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))
            if (profile_photo != null) {
                contactItem.imagePath = profile_photo
            }

            val email = app.contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    arrayOf(contact_id), null)

            // One entry per e-mail address of the contact
            if (email != null) {
                // The first address fills contactItem itself and later ones get copies. A contact
                // with three addresses gives three entries, and one with none is never added.
                var count = 0
                while (email.moveToNext()) {
                    if (count == 0) {
                        contactItem.emailAddress = email.getString(email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1))
                        invitees.add(contactItem)
                    } else {
                        val secondContactItem = ContactItem()
                        secondContactItem.type = contactItem.type
                        secondContactItem.firstname = contactItem.firstname
                        secondContactItem.lastname = contactItem.lastname
                        secondContactItem.emailAddress = email.getString(email.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1))
                        invitees.add(secondContactItem)
                    }
                    count += 1
                }
                email.close()
            }
        }
        cursor.close()
        return invitees
    }

    /**
     * Flowable.just evaluates contactSearch right away, when combineSearch is called from
     * switchMap, not when zip subscribes. zip pairs the first result of each source, so server
     * entries always come before device contacts.
     */
    private fun combineSearch(filter: String): Flowable<ArrayList<ContactItem>> {
        return if (filter.isEmpty()){
            Flowable.zip<ArrayList<ContactItem>,ArrayList<ContactItem>, ArrayList<ContactItem>>(
                    teamSearch(), Flowable.just(contactSearch(filter)),
                    BiFunction { teamSearchList, contactsList ->
                        val combineList = ArrayList<ContactItem>()
                        combineList.addAll(teamSearchList)
                        combineList.addAll(contactsList)
                        combineList
                    })
        }else{
            Flowable.zip<ArrayList<ContactItem>,ArrayList<ContactItem>, ArrayList<ContactItem>>(
                    userRepository.searchMember(filter), Flowable.just(contactSearch(filter)),
                    BiFunction { memberList, contactsList ->
                        val combineList = ArrayList<ContactItem>()
                        combineList.addAll(memberList)
                        combineList.addAll(contactsList)

                        // A typed e-mail address not found among the results is offered as its own entry
                        if (AppUtil.validateEmailStringPattern(filter)){
                            var isEmailAlreadyIncluded = false
                            for(item in combineList){
                                if(item.emailAddress == filter){
                                    isEmailAlreadyIncluded = true
                                }
                            }

                            if (!isEmailAlreadyIncluded){
                                val contactItem = ContactItem()
                                contactItem.emailAddress = filter
                                // -1 marks an entry with no user account behind it, just the typed
                                // address.
                                contactItem.userId = -1
                                contactItem.type = ContactItemType.PHONE_CONTACTS
                                combineList.add(contactItem)
                            }
                        }
                        combineList
                    })
        }
    }

    private fun handleErrors(t:Throwable){
        // API failures pass on their own code and details; any other Throwable is shown with code
        // -999 and fixed text.
        if (t is ApiRequestException) {
            view?.showError(t.code, t.errorMessage, t.detail)
        } else {
            view?.showError(-999, "Error on setting retrieval",
                    "Error occurred while retrieve user settings")
        }
    }
}
