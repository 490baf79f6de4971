/*
 * Wraps activity-result registration so callers get simpler callbacks. Permission requests reduce
 * their per-permission map to one granted flag, and activity launches pass the result through
 * unchanged. As registerForActivityResult requires, both must be registered before the activity is
 * started.
 */
package app.util

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.registerPermissionsLauncher(
    block: (isGranted: Boolean) -> Unit
): ActivityResultLauncher<Array<String>> = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
) { results -> onPermissionsResult(block, results) }

fun FragmentActivity.registerActivityLauncher(
    block: (ActivityResult) -> Unit
): ActivityResultLauncher<Intent> = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
) { result -> onActivityResult(block, result) }

/**
 * An empty map counts as granted, since all over no entries is true.
 */
fun Map<String, Boolean>.allPermissionsGranted() =
    entries.all { (_, isGranted) -> isGranted }

private fun onPermissionsResult(
    block: (allPermissionsGranted: Boolean) -> Unit,
    result: Map<String, Boolean>
) {
    block(result.allPermissionsGranted())
}

private fun onActivityResult(
    block: (ActivityResult) -> Unit,
    result: ActivityResult
) {
    block(result)
}
