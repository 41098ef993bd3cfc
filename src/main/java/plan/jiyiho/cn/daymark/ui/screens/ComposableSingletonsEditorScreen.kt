/*
 * Provides two lazy-list item lambdas, each a 44.dp spacer, stored once as shared instances.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEditorScreen {
    /**
     * As a LazyItemScope extension, it can only be passed where a lazy-list item's content is
     * expected.
     */
    internal val wheelTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(44.dp))
    }

    /**
     * Has the same 44.dp height as wheelTopSpacer, so the padding above and below stays symmetric.
     */
    internal val wheelBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(44.dp))
    }
}
