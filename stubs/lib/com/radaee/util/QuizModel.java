// Stand-in for the Radaee PDF viewer's quiz entry (a commercial viewer, not served by any registry): only the type
// that RadaeePDFManager.show takes; the stand-in viewer shows no quizzes.
package com.radaee.util;

public class QuizModel {
}
