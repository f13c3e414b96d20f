// Stand-in for the Radaee PDF viewer's launcher (a commercial viewer, not served by any registry): starts the
// stand-in PDFViewAct with the book's values.
package com.radaee.util

import android.app.Activity
import android.content.Intent
import com.radaee.reader.PDFViewAct

class RadaeePDFManager {

    fun show(
        activity: Activity, path: String?, password: String?, title: String?, url: String?, bookId: String,
        page: Int, flag: Boolean, userId: String, extra: String, quizzes: ArrayList<QuizModel>
    ) {
        activity.startActivity(
            Intent(activity, PDFViewAct::class.java)
                .putExtra(PDFViewAct.EXTRA_PATH, path)
                .putExtra(PDFViewAct.EXTRA_TITLE, title)
                .putExtra(PDFViewAct.EXTRA_PAGE, page)
        )
    }
}
