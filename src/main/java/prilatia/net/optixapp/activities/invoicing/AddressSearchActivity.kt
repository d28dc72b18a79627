/*
 * Searches addresses as the user types. Each text change cancels the pending lookup and starts a
 * new one, which geocodes on an IO thread and fills the list on the main thread. The field starts
 * out with the EXTRA_SEARCH text, and tapping a row returns that row's string.
 */
package prilatia.net.optixapp.activities.invoicing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity

/**
 * Looks up a billing address as it is typed (400 ms after the last key); the chosen address goes
 * back under EXTRA_ADDRESS.
 */
class AddressSearchActivity : GenericActivity() {

    /**
     * Holds at most one pending lookup, because search clears it before adding a new one.
     */
    private val disposable = CompositeDisposable()
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_search)
        setupDefaultToolbar(R.string.address_search_title)
        // The backing list must be mutable, because ArrayAdapter.clear and addAll change it.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val listView = findViewById<ListView>(R.id.addressListView)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_ADDRESS, adapter.getItem(position)))
            finish()
        }
        val editText = findViewById<EditText>(R.id.addressEditText)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = search(s.toString())
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // This runs after the watcher is attached, so prefilled text starts a search at once; a
        // missing extra gives "", which only clears the list.
        editText.setText(intent.getStringExtra(EXTRA_SEARCH) ?: "")
    }

    override fun onDestroy() {
        // Cancels any lookup still waiting or running, so its result never reaches the adapter of
        // a destroyed screen.
        disposable.clear()
        super.onDestroy()
    }

    private fun search(text: String) {
        // Drops the previous timer: typing three letters within 400 ms leaves only the last
        // letter's lookup alive.
        disposable.clear()
        if (text.isBlank()) return adapter.clear()
        // Asks for up to 5 matches. A null result becomes an empty list, and each address is its
        // lines joined with ", " (an address with no lines gives ""). A failed lookup just empties
        // the list.
        disposable.add(Single.timer(400, TimeUnit.MILLISECONDS, Schedulers.io())
                .map { Geocoder(this).getFromLocationName(text, 5).orEmpty().map { address ->
                    (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) } } }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.clear()
                    adapter.addAll(it)
                }, { adapter.clear() }))
    }

    companion object {
        const val EXTRA_SEARCH = "search"
        const val EXTRA_ADDRESS = "address"

        @JvmStatic
        fun getStartingIntent(context: Context, search: String?): Intent =
                Intent(context, AddressSearchActivity::class.java).putExtra(EXTRA_SEARCH, search)
    }
}
