/*
 * Empty abstract base that leave screens such as LeaveBalanceFragment extend.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import androidx.fragment.app.Fragment;

public abstract class LeaveBaseFragment extends Fragment {

}
