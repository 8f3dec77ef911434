/*
 * Measures storage on the volume holding the received-files directory and shows it as a
 * two-segment bar plus text. On each start, updateMemoryBar computes the app's share, which is its
 * data directory plus the received-files directory. It also computes all other used space as total
 * minus free minus app. Both go to the bar view as fractions of total, and the free and total
 * sizes and a spoken summary are written out. onViewCreated first zeros the fractions so the bar
 * stays empty until measured.
 */
package com.cisco.jabber.im.chat.filetransfer.cachedfile;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cisco.im.intune.R;
import com.cisco.jabber.service.file.JabberFilesManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import app.startup.DynamicUIUtil;
import app.platform.ComponentStateManager;
import app.ui.binding.MemoryBarBinding;

import java.io.File;

public class MemoryUsageFragment extends Fragment {
    private MemoryBarBinding binding;

    public void updateMemoryBar() {
        float available = JabberFilesManager.getInstance().getReceivedFilesDirFile().getFreeSpace();
        float total = JabberFilesManager.getInstance().getReceivedFilesDirFile().getTotalSpace();
        float jabber = 0;
        File receivedFilesFile = JabberFilesManager.getInstance().getReceivedFilesDirFile();

        PackageManager pm = requireContext().getPackageManager();
        try {
            // If the package lookup fails, the error is logged and the app size stays 0, so all
            // used space counts as other.
            ApplicationInfo ai = ComponentStateManager.getApplicationInfo(pm,
                    requireContext().getPackageName(), PackageManager.MATCH_DISABLED_COMPONENTS);
            File jabberDir = new File(ai.dataDir);
            jabber = JabberFilesManager.getInstance().getDirectorySize(jabberDir) + JabberFilesManager.getInstance()
                    .getDirectorySize(receivedFilesFile);
            Logger.debug(Logger.LoggerModule.JABBER, MemoryUsageFragment.class, "calculateBarView", "jabber size=%s", ChatUtils.formatFileSize((long) jabber));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(Logger.LoggerModule.IM, MemoryUsageFragment.class, "calculateBarView", "NameNotFoundException : %s", e);
        }
        // Example: total 64 GB, free 20 GB and app 4 GB give an app fraction of 0.0625, and other
        // is 40 GB, a fraction of 0.625.
        float jabberFraction = jabber / total;
        float otherSize = total - available - jabber;
        float otherFraction = otherSize / total;
        // The bar changes only when at least one fraction is nonzero; otherwise it keeps its
        // previous fractions.
        if (Float.compare(jabberFraction, 0) != 0 || Float.compare(otherFraction, 0) != 0) {
            binding.memoryUsageBar.setFractions(jabberFraction, otherFraction);
            binding.memoryUsageBar.invalidate();
        }
        String availableAndTotal = getString(R.string.available_and_total_size, ChatUtils.formatFileSize((long) available), ChatUtils.formatFileSize((long) total));
        binding.fileSizeHint.setText(availableAndTotal);
        // Labels and sizes are joined with colons and commas, so a screen reader speaks the whole
        // bar as one item.
        String contentDescription = getString(R.string.memory_usage) + ":"
                + getString(R.string.cisco_jabber) + ":" + ChatUtils.formatFileSize((long) jabber) + ", "
                + getString(R.string.others) + ":" + ChatUtils.formatFileSize((long) otherSize) + ", "
                + availableAndTotal;
        binding.getRoot().setContentDescription(contentDescription);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = MemoryBarBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateMemoryBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.memoryUsageBar.setFractions(0.0f, 0.0f);
        if (!DynamicUIUtil.isTablet(requireContext())) {
            binding.memoryBarContainer.setBackgroundResource(R.color.space_panel_background_color);
        }
    }
}
