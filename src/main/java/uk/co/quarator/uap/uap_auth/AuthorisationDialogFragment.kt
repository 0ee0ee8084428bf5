/*
 * Shows a dialog with a random four-digit code spelled out in words, and the user must type that
 * code into four single-digit boxes. onCreateDialog sets the code, and onCreateView then reads it
 * by index to fill the label and the boxes' accessibility text. Watchers on the boxes move focus
 * between them and compare the joined entry once all four hold one character. A match calls
 * authorised() on the weakly held callback, then finishes the host activity. A mismatch clears the
 * boxes and issues a new code; cancelling or closing finishes the activity without calling the
 * callback.
 */
package uk.co.quarator.uap.uap_auth

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import java.lang.ref.WeakReference

import kotlin.random.Random

import uk.co.quarator.authtoolkit.profiles.AuthorisedAccountSwitchCallBack

class AuthorisationDialogFragment : DialogFragment() {

    /**
     * Held weakly so the dialog does not keep the receiver alive; if it has been collected, or
     * after onDestroy nulls this field, a correct entry authorises nobody.
     */
    var dialogCallBack: WeakReference<AuthorisedAccountSwitchCallBack>? = null

    internal fun generateFourDigitNumber(): Int {
        // The upper bound is exclusive, so results run from 1000 to 9999: always four digits with
        // no leading zero, which keeps passcode[0] to passcode[3] valid.
        return Random.nextInt(1000, 10000)
    }

    private val digitWords = mapOf(
        '0' to "zero", '1' to "one", '2' to "two", '3' to "three", '4' to "four",
        '5' to "five", '6' to "six", '7' to "seven", '8' to "eight", '9' to "nine"
    )

    /**
     * Each character becomes its word and any non-digit becomes an empty string, so "4072" yields
     * "four - zero - seven - two".
     */
    internal fun convertNumberToWords(number: String): String {
        return number.map { digitWords[it] ?: "" }.joinToString(" - ")
    }

    internal fun hideKeyboard(view: View) {
        // With no context, for example after detaching, imm is null and nothing is hidden.
        val imm = context?.let { ContextCompat.getSystemService(it, InputMethodManager::class.java) }
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Empty until onCreateDialog runs; replaced after every wrong attempt.
     */
    internal var passcode: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        passcode = generateFourDigitNumber().toString()
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the inflated layout supply the visible dialog
        // shape.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        dialogCallBack = null
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back or an outside tap closes the host activity too, not just this dialog.
        activity?.finish()
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.safety_lock_dialog, container, false)
        // Tapping outside the boxes dismisses the soft keyboard.
        view?.setOnClickListener {
            hideKeyboard(view)
        }

        val closeButton = view.findViewById<ImageButton>(R.id.btn_close)
        val pins = listOf(
            view.findViewById<EditText>(R.id.pin1),
            view.findViewById<EditText>(R.id.pin2),
            view.findViewById<EditText>(R.id.pin3),
            view.findViewById<EditText>(R.id.pin4)
        )

        val tv = view.findViewById<TextView>(R.id.four_digit_code)
        tv.text = convertNumberToWords(passcode)
        // The content description names the digit expected in this box.
        pins.forEachIndexed { index, editText ->
            editText.contentDescription = "Type the number ${passcode[index]}"
            // Handle backspace
            editText.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                    // Delete on an empty box moves focus back and clears the previous box,
                    // consuming the key; on a non-empty box, false lets the default delete run.
                    if (editText.text.isEmpty() && index > 0) {
                        pins[index - 1].apply {
                            requestFocus()
                            setText("")
                        }
                        return@setOnKeyListener true
                    }
                }
                false
            }
            // Handle text change
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Change background
                    if (s.isNullOrEmpty()) {
                        editText.background =
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.pin_input_bg
                            )
                    } else {
                        editText.background =
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.pin_input_active_bg
                            )
                    }
                    // Focus advances after one character; the last box keeps focus.
                    if (s?.length == 1 && index < pins.size - 1) {
                        pins[index + 1].requestFocus()
                    }

                    // Check all filled
                    if (!pins.all { it.text.length == 1 }) return

                    // Reached only when every box holds exactly one character, for example 4, 0,
                    // 7, 2 joined into "4072".
                    val entered = pins.joinToString(separator = "") { it.text.toString() }
                    if (entered == passcode) {
                        dialogCallBack?.get()?.authorised()
                        activity?.finish()
                        dismiss()
                    } else {
                        // Clearing each box re-enters this watcher, which resets that box's
                        // background and returns early because not all boxes are filled.
                        pins.forEach {
                            it.text.clear()
                            it.background =
                                ContextCompat.getDrawable(requireContext(), R.drawable.pin_input_bg)
                        }
                        Toast.makeText(requireContext(),
                            getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show()
                        hideKeyboard(view)
                        pins.firstOrNull()?.apply { requestFocus() }
                        // The new code needs the label and every content description refreshed to
                        // match.
                        passcode = generateFourDigitNumber().toString()
                        tv.text = convertNumberToWords(passcode)
                        pins.forEachIndexed { index, editText ->
                            editText.contentDescription = "Type the number ${passcode[index]}"
                        }
                    }
                }
            })
        }
        // Closing finishes the activity without reporting authorisation.
        closeButton.setOnClickListener {
            activity?.finish()
            dismiss()
        }
        return view
    }
}
