/*
 * String constants naming grant verbs, plus a set drawn from them.
 */
package plan.jiyiho.cn.daymark.domain

object TemplateGrantVerbs {
  const val USE = "use"
  const val FETCH = "fetch"
  const val PURCHASE = "purchase"
  const val RENEW = "renew"
  const val TRIAL = "trial"
  const val MEMBER = "member"
  const val FOLLOW = "follow"
  const val SUBSCRIBE = "subscribe"
  const val NONE = "none"

  /**
   * Holds only FOLLOW, none of the other verbs.
   */
  val needsFollow: Set<String> = setOf(FOLLOW)
}
