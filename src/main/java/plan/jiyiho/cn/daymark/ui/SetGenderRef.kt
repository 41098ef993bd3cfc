/*
 * Forwards a Gender value and its nullable-string result callback to setGender on the held view
 * model.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.Gender

class SetGenderRef(private val viewModel: DaymarkViewModel) : (Gender, (String?) -> Unit) -> Unit {
    override fun invoke(gender: Gender, onResult: (String?) -> Unit) {
        viewModel.setGender(gender, onResult)
    }
}
