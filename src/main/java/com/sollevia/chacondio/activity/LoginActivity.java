/*
 * Sign-in screen. The button runs signIn, which checks the fields and restarts an AuthLoader with
 * them. onLoadFinished re-enables the button, then either stores the login and moves on, or shows
 * the refusal message.
 */
package com.sollevia.chacondio.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.cloud.loader.AuthLoader;
import com.sollevia.chacondio.helper.PreferencesHelper;

/**
 * Cloud sign-in: on success the login is stored and the start goes on to box discovery.
 */
public class LoginActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Boolean> {

	private static final String ARG_LOGIN = "ARG_LOGIN";
	private static final String ARG_PASSWORD = "ARG_PASSWORD";
	private static final int LOADER_AUTH = 0;

	private EditText mLogin;
	private EditText mPassword;
	private Button mSignIn;
	private TextView mError;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_login );
		mLogin = ( EditText ) findViewById( R.id.login );
		mPassword = ( EditText ) findViewById( R.id.password );
		mError = ( TextView ) findViewById( R.id.login_error );
		mSignIn = ( Button ) findViewById( R.id.btn_sign_in );
		// The login field starts with the last login stored by a successful sign-in.
		mLogin.setText( PreferencesHelper.getLogin( this ) );
		mSignIn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				signIn();
			}
		} );
	}

	private void signIn()
	{
		// The login is trimmed but the password is not, so spaces typed in a password are sent. A
		// login of only spaces counts as empty, and "  bob " is stored as "bob".
		String login = mLogin.getText().toString().trim();
		String password = mPassword.getText().toString();
		if ( TextUtils.isEmpty( login ) || TextUtils.isEmpty( password ) ) {
			mError.setText( R.string.login_error_empty );
			return;
		}
		mError.setText( null );
		// The button stays disabled until onLoadFinished, so a second tap cannot start another
		// sign-in meanwhile.
		mSignIn.setEnabled( false );
		Bundle args = new Bundle();
		args.putString( ARG_LOGIN, login );
		args.putString( ARG_PASSWORD, password );
		// restartLoader drops any earlier auth load and starts one with these arguments, whereas
		// initLoader would reuse the loader already made for this id.
		getSupportLoaderManager().restartLoader( LOADER_AUTH, args, this );
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args)
	{
		return new AuthLoader( this, args.getString( ARG_LOGIN ), args.getString( ARG_PASSWORD ) );
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean signedIn)
	{
		mSignIn.setEnabled( true );
		// A null result counts as a refusal, since Boolean.TRUE.equals is false for it.
		if ( Boolean.TRUE.equals( signedIn ) ) {
			PreferencesHelper.setLogin( this, mLogin.getText().toString().trim() );
			SplashActivity.moveToNextScreen( this );
		}
		else {
			mError.setText( R.string.login_error_refused );
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader)
	{
	}
}
