/*
 * Builds the about screen: it sets the title, shows the version name with the build date, and
 * wires three buttons. One opens the license PDF, one opens the privacy page, and one navigates to
 * the third-party licenses fragment. On creation it also registers an observer on the host
 * activity's lifecycle. That observer's callback resets the toolbar back button so it finishes the
 * whole activity.
 */
package ru.valvaria.a2fa;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import ru.valvaria.a2fa.tools.A2FAActivityObserver;

public class AboutFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A2FAActivityObserver decides when the lambda runs. The lambda clears the current back
        // action and installs one that finishes the activity instead of popping navigation.
        requireActivity().getLifecycle().addObserver(new A2FAActivityObserver(() -> {
            clearBackToolbarButton();
            enableBackToolbarButton(v -> requireActivity().finish());
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        requireActivity().setTitle(getString(R.string.textAbout));

        view.findViewById(R.id.buttonLicenseAgreement).setOnClickListener(this::onLicenseAgreement);

        view.findViewById(R.id.buttonPrivatePolicy).setOnClickListener(this::onPrivatePolicy);

        view.findViewById(R.id.button3dPartySoftware).setOnClickListener(this::on3dPartySoftware);

        String buildVersion = BuildConfig.VERSION_NAME;
        // BuildTimestamp is treated as epoch milliseconds, and the long date format follows the
        // device locale settings.
        Date buildDate = new Date(BuildConfig.BuildTimestamp);
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(getActivity());
        ((TextView) view.findViewById(R.id.textBuildVersion)).setText(getString(R.string.textAboutVersionAndDate, buildVersion, dateFormat.format(buildDate)));

        return view;
    }

    public void onLicenseAgreement(View view) {
        Intent intentViewPdf = new Intent(Intent.ACTION_VIEW);
        intentViewPdf.setDataAndType(Uri.parse("https://www.company.example/support/downloads/license/get"),
                "application/pdf");
        PackageManager pm = App.instance().getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones startActivity could actually pick.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intentViewPdf, PackageManager.MATCH_DEFAULT_ONLY);
        // If at least one installed activity accepts a PDF at that address, the user picks from a
        // chooser. Otherwise the same address is opened with a plain ACTION_VIEW that carries no
        // MIME type.
        Intent finalIntent = (resInfo.size() > 0) ?
                Intent.createChooser(intentViewPdf, getString(R.string.textChooseApp)) :
                new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.company.example/support/downloads/license/get"));
        startActivity(finalIntent);
    }

    public void onPrivatePolicy(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy"));
        startActivity(intent);
    }

    public void on3dPartySoftware(View view) {
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_fragmentAbout_to_AboutExternalLicensesFragment);
    }
}
