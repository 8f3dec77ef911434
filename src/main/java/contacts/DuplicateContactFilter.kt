/*
 * An ObservableList of VMContact whose default comparator treats contacts with null-safe equal
 * keys as equal.
 */
package contacts

import android.text.TextUtils
import com.cisco.jabber.vvm.VMContact

class DuplicateContactFilter(comparator: ObservableList.EqualityComparator<VMContact> = ObservableList.EqualityComparator { lhs, rhs ->
    TextUtils.equals(lhs.key, rhs.key)
}) : ObservableList<VMContact>(comparator)
