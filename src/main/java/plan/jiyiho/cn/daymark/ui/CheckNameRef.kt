package plan.jiyiho.cn.daymark.ui

/**
 * Function value that forwards the name and callback unchanged to checkName.
 */
class CheckNameRef(private val receiver: DaymarkViewModel) : (String, (Boolean?) -> Unit) -> Unit {
    override fun invoke(name: String, onResult: (Boolean?) -> Unit) {
        receiver.checkName(name, onResult)
    }
}
