/*
 * Gets a new account either by scanning QR codes with the camera or from text typed into
 * AddAccountDialog, chosen by an intent extra. Both paths parse the text in processQrText, which
 * classifies it as an otpauth account or a JAS account ticket. The result is delivered through the
 * detector's resultData to onDetectionResult. OTP accounts are saved through accountsLiveData; an
 * identical existing account triggers a dialog offering overwrite or duplicate, then the save is
 * repeated with that choice. A JAS ticket is returned to the caller with result code
 * RESULT_JAS_TICKET. The detector's preview follows onResume and onPause, and the detector is
 * closed in onDestroy.
 */
package ru.valvaria.a2fa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.qr.QrCamera;
import ru.valvaria.a2fa.qr.QrDetector;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

public class QrScanActivity extends AppCompatActivity implements QrDetector.TextProcessor<QrScanActivity.Result>
{
	// intent extra key for ADD_TYPE
	// values: ADD_TYPE_QR : add account from QR. (Only scanning qrcode with camera)
	// 		   ADD_TYPE_MANUALLY : add account from text. (Waiting for data in any form)
	public static final String ADD_TYPE_ARG_KEY = "addType";
	public static final String ADD_TYPE_QR = "addFromQr";
	public static final String ADD_TYPE_MANUALLY = "addFromManually";

	// request code for request permission result
	private static final int REQUEST_CODE_CAMERA_PERMISSION = 2;

	// request key for the add account dialog result
	public static final String REQUEST_KEY_ADD_ACCOUNT = "addTicketFromString";

	// set result code to RESULT_JAS_TICKET when requested add JasTicket account
	// result bundle content JasTicket as string
	public final static int RESULT_JAS_TICKET = 1;

	private QrDetector<Result> m_detector = null;
	private TextView textDetectionState;
	private View layoutDetectionState;
	/**
	 * The account currently being saved, kept so the overwrite/duplicate dialog can retry it.
	 */
	Account putAccount = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scan);

		textDetectionState = findViewById(R.id.textDetectionState);
		layoutDetectionState = findViewById(R.id.layoutDetectionState);

		// Create detector
		m_detector = new QrDetector<>
		(
			findViewById(R.id.cameraView),
			App.instance().isCameraFacing(),
			this,
			this,
			(float) (1.0 / 18.0),
			(float) (8.0 / 18.0),
			(float) (0.1),
			(float) (0.8)
		);
		// Observed with the activity as lifecycle owner, so state and results are handled on the
		// main thread only while it is active.
		m_detector.detectionStateData.observe(this, (ds) -> onDetectionState(ds));
		m_detector.resultData.observe(this, (r) -> onDetectionResult(r));

		if (App.instance().hasFrontCameraPresent())
		{
			findViewById(R.id.change_camera).setVisibility(View.VISIBLE);
			findViewById(R.id.change_camera).setOnClickListener((view)->{
				//change camera
				App.instance().setCameraFacing(!App.instance().isCameraFacing());
				// Recreating reopens the detector with the toggled facing, which is read from App
				// when the activity is created.
				recreate();
			});

		}

		String addType = getIntent().getStringExtra(ADD_TYPE_ARG_KEY);
		// A missing extra compares unequal, so it falls through to camera scanning.
		if (Objects.equals(addType, ADD_TYPE_MANUALLY))
		{
			DialogFragment addAccountDialog = new AddAccountDialog();
			addAccountDialog.show(getSupportFragmentManager(), addAccountDialog.getClass().getName());
			getSupportFragmentManager().setFragmentResultListener(REQUEST_KEY_ADD_ACCOUNT, this, (requestKey, bundle) ->
			{
				if (requestKey.equals(REQUEST_KEY_ADD_ACCOUNT))
				{
					String ticketString = bundle.getString(AddAccountDialog.ARG_TICKET_TEXT);

					QrDetector.Result<Result> result = processQrText(ticketString);

					// Pushing the parsed text into the detector's result LiveData sends typed
					// input through the same onDetectionResult path as a scan.
					if (result.res != null)
						((MutableLiveData<Result>)m_detector.resultData).setValue(result.res);
					else
					{
						// Text that yields no result ends the activity after the snackbar is
						// shown.
						Snackbar.make(findViewById(android.R.id.content), getString(R.string.messageSecretError), Snackbar.LENGTH_INDEFINITE).show();
						finish();
					}
				}
			});
		}
		else
		{
			openCamera();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		m_detector.close();
		m_detector = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		App.instance().cancelRecreateFlag();
		m_detector.startPreview();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		m_detector.stopPreview();
	}

	private void openCamera()
	{
		// request permissions
		if (!hasCameraPermission())
		{
			// The camera is then opened from onRequestPermissionsResult once the permission is
			// granted.
			requestCameraPermission();
			return;
		}

		// open camera
		try
		{
			m_detector.open();
		}
		catch (QrCamera.NoCameraError e)
		{
			m_detector.close();

			String message = getString(R.string.errorNoCameras);
			Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE).show();

			return;
		}
		catch (Exception e)
		{
			m_detector.close();

			String message = getString(R.string.errorOpenCamera);
			Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE).show();

			return;
		}

		View textPointCamQR = findViewById(R.id.textPointCamQR);
		textPointCamQR.setVisibility(View.VISIBLE);
	}

	private boolean hasCameraPermission()
	{
		return (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	}

	private void requestCameraPermission()
	{
		final String[] permissions = new String[] { Manifest.permission.CAMERA };

		// Asks directly when no rationale is needed; otherwise a snackbar explains first and its
		// OK action asks.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
			ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_CAMERA_PERMISSION);
		else
			showCameraPermissionRequest();
	}

	private void showCameraPermissionRequest()
	{
		final String[] permissions = new String[] { Manifest.permission.CAMERA };

		Snackbar.make(findViewById(android.R.id.content), getString(R.string.needCameraPermission), Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok,
			(view) -> ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_CAMERA_PERMISSION)).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode != REQUEST_CODE_CAMERA_PERMISSION)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty grantResults, as for an interrupted request, is handled like a denial and shows
		// the explanation again.
		if (grantResults.length != 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
			openCamera();
		else
			showCameraPermissionRequest();
	}

	private void onDetectionState(QrDetector.DetectionState ds)
	{
		// Only the three error states show the banner; null and any other state hide it.
		if (ds == null)
		{
			layoutDetectionState.setVisibility(View.INVISIBLE);
			return;
		}
		else if (ds == QrDetector.DetectionState.UNSUPPORTED_FORMAT)
			textDetectionState.setText(getString(R.string.messageQrUnsupportedFormat));
		else if (ds == QrDetector.DetectionState.ILLEGAL_ARG)
			textDetectionState.setText(getString(R.string.messageQrIllegalArg));
		else if (ds == QrDetector.DetectionState.ERROR)
			textDetectionState.setText(getString(R.string.messageQrError));
		else
		{
			layoutDetectionState.setVisibility(View.INVISIBLE);
			return;
		}

		layoutDetectionState.setVisibility(View.VISIBLE);
	}

	private void onDetectionResult(Result r)
	{
		// A Result carries exactly one of account or ticket, so no account means a ticket.
		if (r.account != null)
		{
			// Put account
			putAccount = r.account;
			// The first save uses UNKNOWN so a clash can be detected. onSaveResult gets the
			// outcome, and onFinish is wrapped with RH.live for this activity.
			App.instance().accountsLiveData().put(r.account, BaseAccount.IdenticalTokensSolution.UNKNOWN, RH.list
			(
				new ResHandler[]
				{
					(id, error) -> onSaveResult((Long)id, error),
					RH.live(this, (id, error) -> onFinish((Long)id, error))
				}
			));
		}
		else
		{
			// Return jasAccountTicket
			Intent data = new Intent();
			// The ticket travels to the caller in its toString form.
			data.putExtra("jasAccountTicket", r.jasAccountTicket.toString());
			setResult(RESULT_JAS_TICKET, data);
			finish();
		}
	}

	@Override
	public QrDetector.Result<Result> processQrText(String text)
	{
		// Only otpauth and JAS ticket URLs are parsed; any other text counts as an unsupported
		// format.
		Otp.RequestType type = Otp.requestTypeFromUrl(text);
		if (type == Otp.RequestType.OTPAUTH)
		{
			Account r;
			try
			{
				r = Otp.accountFromUrl(text);
			}
			catch (Exception e)
			{
				// Parse failures become detection states that onDetectionState shows in the banner
				// instead of ending the scan.
				if (e instanceof Otp.UnsupportedFormatException)
					return new QrDetector.Result<>(QrDetector.DetectionState.UNSUPPORTED_FORMAT);
				else if (e instanceof IllegalArgumentException)
					return new QrDetector.Result<>(QrDetector.DetectionState.ILLEGAL_ARG);
				else
					return new QrDetector.Result<>(QrDetector.DetectionState.ERROR);
			}
			// Accounts read from an otpauth URL are always stored as OTP accounts.
			r.type = BaseAccount.Type.OTP;

			return new QrDetector.Result<>(new Result(r));
		}
		else if (type == Otp.RequestType.JAS_ACCOUNT_TICKET)
		{
			JasAccountTicket r;
			try
			{
				r = Otp.jasAccountTicketFromUrl(text);
			}
			catch (Exception e)
			{
				if (e instanceof Otp.UnsupportedFormatException)
					return new QrDetector.Result<>(QrDetector.DetectionState.UNSUPPORTED_FORMAT);
				else if (e instanceof IllegalArgumentException)
					return new QrDetector.Result<>(QrDetector.DetectionState.ILLEGAL_ARG);
				else
					return new QrDetector.Result<>(QrDetector.DetectionState.ERROR);
			}

			return new QrDetector.Result<>(new Result(r));
		}
		else
		{
			return new QrDetector.Result<>(QrDetector.DetectionState.UNSUPPORTED_FORMAT);
		}
	}

	private void onSaveResult(Long id, Exception err)
	{
		if (err != null)
		{
			// An identical-account clash opens the overwrite/duplicate dialog; other failures show
			// a toast. On success the new id is posted to addedAccount.
			if (err instanceof IdenticalAccountException)
				showRewriteDialog(putAccount);
			else
				Error.showToast(Error.builder().setMessageID(R.string.errorSaveData).build(err));
		}
		else
		{
			App.instance().accountsLiveData().addedAccount().postValue(id);
		}
	}

	private void onFinish(Long id, Exception err)
	{
		// A null error also finishes, since instanceof is false for null; only a clash keeps the
		// activity open for the dialog.
		if (! (err instanceof IdenticalAccountException))
			finish();
	}

	private void showRewriteDialog(Account acc)
	{
		// The button lambdas need an effectively final holder; the choice is read in the dismiss
		// listener and stays UNKNOWN if no button set it.
		AtomicReference<BaseAccount.IdenticalTokensSolution> identicalTokensSolution = new AtomicReference<>(BaseAccount.IdenticalTokensSolution.UNKNOWN);
		new AlertDialog.Builder(this).
				setMessage(R.string.overwriteOrDuplicateAccount).
				setCancelable(false).
				setNegativeButton(R.string.overwrite, (di, i) -> { identicalTokensSolution.set(BaseAccount.IdenticalTokensSolution.OVERWRITE);}).
				setNeutralButton(R.string.duplicate, (di, i) -> {identicalTokensSolution.set(BaseAccount.IdenticalTokensSolution.DUPLICATE);}).
				setOnDismissListener((DialogInterface dialog) -> {
					// The save is repeated with the chosen solution and the same pair of handlers.
					App.instance().accountsLiveData().put(acc, identicalTokensSolution.get(), RH.list(
							new ResHandler[]
							{
								(id, error) -> onSaveResult((Long)id, error),
								RH.live(this, (id, error) -> onFinish((Long)id, error))
							}));
				}).
				create().
				show();
	}

	/**
	 * Exactly one field is non-null, depending on which constructor was used.
	 */
	public static class Result
	{
		final Account account;
		final JasAccountTicket jasAccountTicket;

		public Result(@NonNull Account account)
		{
			this.account = account;
			jasAccountTicket = null;
		}

		public Result(@NonNull JasAccountTicket jasAccountTicket)
		{
			account = null;
			this.jasAccountTicket = jasAccountTicket;
		}
	}
}
