/*
 * Builds and shows input dialogs whose settings travel in an argument Bundle under the shared keys
 * below, so they survive fragment re-creation. Factory functions fill the Bundle and show the
 * fragment with the tag "dialog", and each fragment's onCreateDialog reads the Bundle back. The
 * text and multi-select dialogs take over the OK button after the dialog is shown, so invalid
 * input keeps them open, while the radio list returns on the tap. Results are sent only if the
 * activity, or for the number picker the target fragment, implements the dialog's interface.
 */
package prilatia.net.optixapp.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.NumberPicker
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Input dialogs whose result goes back to the hosting activity (or target fragment) through the
 * interface of each dialog, together with the dialog id given on creation.
 */
@Suppress("DEPRECATION")
object Dialogs {

    /**
     * Bundle keys shared by all dialogs. SELECTED holds one index for the radio and number dialogs
     * and a list of indexes for the multi-select dialog.
     */
    private const val TITLE = "title"
    private const val MESSAGE = "message"
    private const val TEXT = "text"
    private const val ID = "dialog_id"
    private const val INPUT_TYPE = "input_type"
    private const val ALLOW_EMPTY = "allow_empty"
    private const val PLACEHOLDER = "placeholder"
    private const val SINGLE_LINE = "single_line"
    private const val PATTERN = "pattern"
    private const val OPTIONS = "options"
    private const val SELECTED = "selected"

    /**
     * Always single line; the defaults give a plain text field.
     */
    fun FragmentManager.createTextInputDialog(title: String, message: String, text: String?, dialogId: Int, allowEmpty: Boolean,
                                              isPlaceholder: Boolean = false, inputType: Int = InputType.TYPE_CLASS_TEXT) =
            TextInputDialogFragment.newInstance(title, message, text, dialogId, inputType, allowEmpty, isPlaceholder, true).show(this, "dialog")

    /**
     * A text rule given as a String is used as a regular expression the whole input must match.
     */
    fun createCustomPropertyTextInputDialog(fragmentManager: FragmentManager, title: String?, message: String?, text: String?,
                                            dialogId: Int, allowEmpty: Boolean, isPlaceholder: Boolean, inputType: Int?,
                                            singleLine: Boolean, rules: Any?) {
        // A null inputType becomes plain text.
        val dialog = TextInputDialogFragment.newInstance(title, message, text, dialogId, inputType ?: InputType.TYPE_CLASS_TEXT,
                allowEmpty, isPlaceholder, singleLine)
        (rules as? String)?.takeIf { it.isNotBlank() }?.let { dialog.arguments.putString(PATTERN, it) }
        dialog.show(fragmentManager, "dialog")
    }

    fun createRadioListDialog(fragmentManager: FragmentManager, title: String?, message: String?, options: List<String>, selectedIndex: Int, dialogId: Int) =
            RadioListDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(MESSAGE, message)
                    putStringArrayList(OPTIONS, ArrayList(options))
                    // -1 leaves no option checked.
                    putInt(SELECTED, selectedIndex)
                    putInt(ID, dialogId)
                }
            }.show(fragmentManager, "dialog")

    fun createSelectionListDialog(fragmentManager: FragmentManager, title: String?, message: String?, options: List<String>,
                                  selectedIndexes: List<Int>, dialogId: Int, allowEmpty: Boolean) =
            SelectionListDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(MESSAGE, message)
                    putStringArrayList(OPTIONS, ArrayList(options))
                    putIntegerArrayList(SELECTED, ArrayList(selectedIndexes))
                    putInt(ID, dialogId)
                    // When false, the OK button refuses an empty selection.
                    putBoolean(ALLOW_EMPTY, allowEmpty)
                }
            }.show(fragmentManager, "dialog")

    /**
     * Asks for one line (or more) of text; the text is checked against the input type, the empty
     * rule and an optional pattern before it is returned.
     */
    class TextInputDialogFragment : DialogFragment() {

        interface TextInputDialogInterface {
            fun onReturnText(dialog: TextInputDialogFragment, dialogType: Int, text: String)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments
            val inputType = args.getInt(INPUT_TYPE, InputType.TYPE_CLASS_TEXT)
            val editText = EditText(activity).apply {
                id = android.R.id.edit
                // Single line keeps the given type; otherwise the multi-line flag is added, so
                // TYPE_CLASS_TEXT becomes TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_MULTI_LINE.
                this.inputType = if (args.getBoolean(SINGLE_LINE)) inputType else inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                // As a placeholder the text is only a hint and the field starts empty.
                if (args.getBoolean(PLACEHOLDER)) hint = args.getString(TEXT) else setText(args.getString(TEXT))
                // text here is the EditText's content, so the cursor goes to its end, or to 0 when
                // only a hint is set.
                setSelection(text.length)
            }
            val dialog = AlertDialog.Builder(activity)
                    .setTitle(args.getString(TITLE))
                    .setMessage(args.getString(MESSAGE)?.takeIf { it.isNotEmpty() })
                    .setView(padded(activity, editText))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
            // The button exists only once the dialog is shown. Replacing its listener stops
            // AlertDialog from dismissing on OK, so a validation error keeps the dialog open.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // Trimmed before checking, so "  " counts as empty.
                    val text = editText.text.toString().trim()
                    val error = validate(text, inputType, args.getBoolean(ALLOW_EMPTY), args.getString(PATTERN))
                    if (error != null) {
                        editText.error = error
                    } else {
                        (activity as? TextInputDialogInterface)?.onReturnText(this, args.getInt(ID), text)
                        dismiss()
                    }
                }
            }
            return dialog
        }

        // Checks run in order and the first failure wins. Empty text with allowEmpty returns null
        // at once, skipping the other checks. The phone check masks the class bits of the type and
        // the email check masks its variation bits. The pattern must match the whole text, so
        // \d{4} accepts "1234" but not "12345".
        private fun validate(text: String, inputType: Int, allowEmpty: Boolean, pattern: String?): String? = when {
            text.isEmpty() -> if (allowEmpty) null else "This field is required"
            inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_PHONE && !AppUtil.validatePhoneStringPattern(text) -> "Please enter a valid phone number"
            inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS && !AppUtil.validateEmailStringPattern(text) -> "Please enter a valid email address"
            pattern != null && !Regex(pattern).matches(text) -> "Please enter a valid value"
            else -> null
        }

        companion object {
            @JvmStatic
            fun newInstance(title: String?, message: String?, text: String?, dialogId: Int, inputType: Int,
                            allowEmpty: Boolean, isPlaceholder: Boolean, singleLine: Boolean) = TextInputDialogFragment().apply {
                // Everything the dialog needs goes into the arguments so a re-created fragment can
                // rebuild it.
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(MESSAGE, message)
                    putString(TEXT, text)
                    putInt(ID, dialogId)
                    putInt(INPUT_TYPE, inputType)
                    putBoolean(ALLOW_EMPTY, allowEmpty)
                    putBoolean(PLACEHOLDER, isPlaceholder)
                    putBoolean(SINGLE_LINE, singleLine)
                }
            }
        }
    }

    /**
     * Picks one option; the tap returns it.
     */
    class RadioListDialogFragment : DialogFragment() {

        interface RadioListDialogInterface {
            fun onReturnSingleSelection(dialog: RadioListDialogFragment, selectedString: String, index: Int, fragmentId: Int)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Missing options give an empty list.
            val options = arguments.getStringArrayList(OPTIONS) ?: arrayListOf()
            return AlertDialog.Builder(activity)
                    .setTitle(arguments.getString(TITLE))
                    .setSingleChoiceItems(options.toTypedArray(), arguments.getInt(SELECTED, -1)) { _, index ->
                        (activity as? RadioListDialogInterface)?.onReturnSingleSelection(this, options[index], index, arguments.getInt(ID))
                        dismiss()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
        }
    }

    /**
     * Picks any number of options, at least one unless empty is allowed.
     */
    class SelectionListDialogFragment : DialogFragment() {

        interface SelectionListDialogInterface {
            fun onReturnSelection(dialog: SelectionListDialogFragment, selectedString: ArrayList<String>, selectedIndexes: ArrayList<Int>, fragmentId: Int)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val options = arguments.getStringArrayList(OPTIONS) ?: arrayListOf()
            val preselected = arguments.getIntegerArrayList(SELECTED) ?: arrayListOf()
            // Indexes outside the options are ignored.
            val checked = BooleanArray(options.size) { it in preselected }
            val dialog = AlertDialog.Builder(activity)
                    .setTitle(arguments.getString(TITLE))
                    .setMultiChoiceItems(options.toTypedArray(), checked) { _, index, isChecked -> checked[index] = isChecked }
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val indexes = ArrayList(options.indices.filter { checked[it] })
                    if (indexes.isEmpty() && !arguments.getBoolean(ALLOW_EMPTY)) {
                        // The title turns into the error message and the dialog stays open.
                        dialog.setTitle("Please select at least one option")
                    } else {
                        (activity as? SelectionListDialogInterface)?.onReturnSelection(this, ArrayList(indexes.map { options[it] }), indexes, arguments.getInt(ID))
                        dismiss()
                    }
                }
            }
            return dialog
        }
    }

    /**
     * Picks one of the numbers; the result goes to the target fragment if it listens, else to the
     * activity.
     */
    class NumberPickerDialogFragment : androidx.fragment.app.DialogFragment() {

        interface NumberPickerDialogInterface {
            fun onReturnNumber(dialog: NumberPickerDialogFragment, selectedValue: Int, index: Int, fragmentId: Int)
        }

        /**
         * Unlike the dialogs above, this one extends the androidx DialogFragment.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            val numbers = args.getIntegerArrayList(OPTIONS) ?: arrayListOf()
            val picker = NumberPicker(requireContext()).apply {
                minValue = 0
                // Picker positions are indexes into numbers: [15, 30, 45] give 0..2, labelled with
                // the values. An empty list still gives the range 0..0.
                maxValue = maxOf(0, numbers.size - 1)
                if (numbers.isNotEmpty()) displayedValues = numbers.map { it.toString() }.toTypedArray()
                // Out-of-range selections are clamped: index 5 with three numbers becomes 2, and
                // -1 becomes 0.
                value = args.getInt(SELECTED).coerceIn(minValue, maxValue)
                // Stops at both ends instead of wrapping from the last value to the first.
                wrapSelectorWheel = false
            }
            return AlertDialog.Builder(requireContext())
                    .setTitle(args.getString(TITLE))
                    .setView(padded(requireContext(), picker))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (numbers.isNotEmpty()) {
                            // The target fragment is preferred; the activity is used only when the
                            // target is missing or does not implement the interface.
                            val listener = targetFragment as? NumberPickerDialogInterface ?: activity as? NumberPickerDialogInterface
                            // Both the value and its index are sent, such as 30 and 1 for the list
                            // above.
                            listener?.onReturnNumber(this, numbers[picker.value], picker.value, args.getInt(ID))
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
        }

        companion object {
            @JvmStatic
            fun newInstance(title: String?, numbers: ArrayList<Int>, selectedIndex: Int, dialogId: Int) = NumberPickerDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putIntegerArrayList(OPTIONS, numbers)
                    putInt(SELECTED, selectedIndex)
                    putInt(ID, dialogId)
                }
            }
        }
    }

    /**
     * DatePickerDialog titled with the label; label and dialogId tell the listener what was picked.
     */
    class CustomDatePickerDialog(context: Context, listener: OnDateSetListener, themeResId: Int, year: Int, month: Int, dayOfMonth: Int,
                                 val label: String?, val dialogId: Int) : DatePickerDialog(context, themeResId, listener, year, month, dayOfMonth) {
        /**
         * The label replaces the default title.
         */
        init {
            setTitle(label)
        }
    }

    /**
     * Wraps a view with AppUtil.dpToPixel(20f) on each side, half that on top and none at the
     * bottom.
     */
    private fun padded(context: Context, view: android.view.View): FrameLayout {
        val padding = AppUtil.dpToPixel(20f)
        return FrameLayout(context).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(view)
        }
    }
}
