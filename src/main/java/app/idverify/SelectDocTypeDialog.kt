/*
 * Builds, in code, a dialog that offers two document types, ID card and passport, and reports the
 * choice to an optional listener. onCreateView creates a vertical layout holding a title, the ID
 * card row, a divider and the passport row, and keeps references to the two rows. onViewCreated
 * then gives those rows click handlers, so each tap calls the matching listener method and closes
 * the dialog.
 */
package app.idverify

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import app.core.LayoutParamsFactory
import app.util.background
import app.util.createStyledTextView
import app.util.dpToPx
import uz.myid.android.sdk.R

/**
 * Document type selection dialog
 */
class SelectDocTypeDialog : DialogFragment() {
	/**
	 * Set in onCreateView and read in onViewCreated to attach a click handler; null before the
	 * view is built.
	 */
	private var idCardView: TextView? = null
	private var passportView: TextView? = null
	/**
	 * Read at tap time, so it can be set any time before a tap; if it is null, a tap still closes
	 * the dialog but reports nothing.
	 */
	var listener: DocTypeListener? = null
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val context = requireContext()
		val parent = LinearLayout(context).apply {
			layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
			orientation = LinearLayout.VERTICAL
			setPadding(0, 0, 0, context.dpToPx(12))
			background(R.drawable.myid_background_dialog)
		}

		val title =
			context.createStyledTextView().apply {
				layoutParams = LayoutParamsFactory.matchAndWrap(context)
				typeface = ResourcesCompat.getFont(context, R.font.myid_bold)
				gravity = Gravity.CENTER_VERTICAL
				val padding = context.dpToPx(20)
				setPadding(padding, padding, padding, padding)
				text = getString(R.string.myid_select_doc_type)
				textSize = 18f
			}

		val idCard = context.createStyledTextView().apply {
			layoutParams = LayoutParamsFactory.matchAndWrap(context)
			gravity = Gravity.CENTER_VERTICAL
			setPadding(
				context.dpToPx(20),
				context.dpToPx(16),
				context.dpToPx(20),
				context.dpToPx(16)
			)
			text = getString(R.string.myid_id_card)
			idCardView = this
		}

		val divider = View(context).apply {
			background(R.color.myid_color_gray_200)
			layoutParams = LinearLayout.LayoutParams(
				LayoutParamsFactory.size(context, MATCH_PARENT),
				LayoutParamsFactory.size(context, 1)
			).apply {
				setMargins(context.dpToPx(20), context.dpToPx(0), context.dpToPx(20), context.dpToPx(0))
			}
		}

		val passport = context.createStyledTextView().apply {
			layoutParams = LayoutParamsFactory.matchAndWrap(context)
			gravity = Gravity.CENTER_VERTICAL
			setPadding(
				context.dpToPx(20),
				context.dpToPx(16),
				context.dpToPx(20),
				context.dpToPx(16)
			)
			text = getString(R.string.myid_passport)
			passportView = this
		}

		return parent.apply {
			// The layout is newly created and so already empty; the four children are then added
			// in display order.
			removeAllViews()
			addView(title)
			addView(idCard)
			addView(divider)
			addView(passport)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A transparent window background leaves only the parent layout's drawable visible behind
		// the content.
		dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		idCardView?.setOnClickListener {
			listener?.onIdCardSelected()
			// dismissAllowingStateLoss does not throw when the dialog is dismissed after the host
			// has saved its state.
			dismissAllowingStateLoss()
		}
		passportView?.setOnClickListener {
			listener?.onPassportSelected()
			dismissAllowingStateLoss()
		}
	}


	interface DocTypeListener {
		fun onIdCardSelected()
		fun onPassportSelected()
	}
}
