/*
 * A bordered layout that hosts a WebView for a payment page, with an optional close button. init
 * must come first because it creates the WebView that every other call uses. After that, setUrl
 * may be called, then one of the purchase calls loads the page by GET or POST. Every finished page
 * is reported through onPaymentFinish, then matched by case-insensitive prefix against the init,
 * complete and error URLs. A match fires onInitialize (only once), onPaymentComplete or
 * onPaymentError. After dispose, purchase calls report INITIALIZE_FAIL and page callbacks stop.
 */
package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Map;

import net.zalvovan.m.billing.raven.helper.WvHelperListener.WvHelperResponse;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;

public class WvHelper extends LinearLayout
{
	@SuppressWarnings( "unused" )
	private static final String		TAG			= "WvHelper";
	
	private static final int	BTN_WIDTH				= 60;
	private static final int	BTN_HEIGHT				= 60;

	/**
	 * Starts as "" in every constructor. If it is still empty, a purchase call sets it to the
	 * request URL, so without setUrl the first page starting with that URL triggers onInitialize.
	 */
	private String					mInitUrl;
	private String					mErrorUrl;
	private String					mCompleteUrl;
	private String					mBaseUrl;
	
	private boolean					mFinished;
	private boolean					mInited;
	
	private Context					mContext;
	private Activity				mActivity;
	private Paint					mBorder;
	private Paint					mInner;
	private Button					mButton;
	private WebView					mWebview;
	
	private WvHelperListener		mListener;
	
	private ProgressDialog			mLoading;
	
	public WvHelper( Context context )
	{
	    super( context );
	    mInitUrl = "";
	    mContext = context;
	}
	
	public WvHelper( Context context, AttributeSet attrs )
	{
	    super( context, attrs );
	    mInitUrl = "";
	    mContext = context;
	}

	public WvHelper( Context context, AttributeSet attrs, int defStyle )
	{
	    super( context, attrs, defStyle );
	    mInitUrl = "";
	    mContext = context;
	}
	
	/**
	 * viewCreate calls requestWindowFeature, which Android only accepts before the activity's
	 * content view is set, so init must run before setContentView. It also resets both flags, so a
	 * disposed view can be reused.
	 */
	public void init( Activity activity, WvHelperListener listener, boolean isExitBtn )
	{
		mActivity	= activity;
		mListener	= listener;
		
	    viewCreate( isExitBtn );

	    setInited( false );
	    setFinished( false );
	}
	
	/**
	 * Null arguments keep the earlier value, so a single URL can be changed without resetting the
	 * others.
	 */
	public void setUrl( String initUrl, String errorUrl, String completeUrl )
	{
		if( initUrl != null ) 		mInitUrl		= initUrl;
		if( errorUrl != null ) 		mErrorUrl		= errorUrl;
		if( completeUrl != null ) 	mCompleteUrl	= completeUrl;
	}
	
	public void enableJavascriptInterface( Object obj, String interfaceName )
	{
		mWebview.addJavascriptInterface( obj, interfaceName );
	}
	
	/**
	 * func and funcParam are inserted as given, so quotes in funcParam can close the single-quoted
	 * JS string to join expressions in. A null param becomes the text 'null'.
	 */
	public void execJavaScript( String func, String funcParam )
	{		
		String param = String.format( "%s( '%s' )", func, funcParam );
		mWebview.loadUrl( "javascript:" + param );
	}

	/**
	 * Fills and then strokes the same rounded rectangle before the children draw, which gives a
	 * grey panel with a 2px white border. The Paints exist only after init.
	 */
	protected void dispatchDraw( Canvas canvas )
	{
		RectF rect = new RectF();
		rect.set( 0f, 0f, getMeasuredWidth(), getMeasuredHeight() );
		canvas.drawRoundRect( rect, 5f, 5f, mInner );
		canvas.drawRoundRect( rect, 5f, 5f, mBorder );
		super.dispatchDraw( canvas );
	}

	/**
	 * The finished check runs before the argument check, so after dispose even null arguments
	 * report INITIALIZE_FAIL.
	 */
	public void purchaseWithPostData( String url, String postdata )
	{
		if( getFinished() )
		{
			mListener.onPaymentError( WvHelperResponse.INITIALIZE_FAIL, null );
			return;
		}
		
		if( url == null || postdata == null )
		{			
			mListener.onPaymentError( WvHelperResponse.PARAMETER_INVALIDATE, null );
			return;
		}

		mBaseUrl	= url;
		if(mInitUrl.length()<=0) mInitUrl = url;
		mWebview.postUrl( url, EncodingUtils.getBytes( postdata, "BASE64" ) );
	}
	
	public void purchaseWithPostData( String url, Map<String, String> parms )
	{
		if( getFinished() )
		{
			mListener.onPaymentError( WvHelperResponse.INITIALIZE_FAIL, null );
			return;
		}
			
		if( url == null || parms == null )
		{			
			mListener.onPaymentError( WvHelperResponse.PARAMETER_INVALIDATE, null );
			return;
		}
		
		mBaseUrl	= url;
		if(mInitUrl.length()<=0) mInitUrl = url;
		mWebview.postUrl( url, EncodingUtils.getBytes( makeEntity( parms ), "BASE64" ) );
	}
	
	public void purchaseWithGetData( String url, String getdata )
	{
		if( getFinished() )
		{
			// An error is occured.
			mListener.onPaymentError( WvHelperResponse.INITIALIZE_FAIL, null );
			return;
		}
		
		if( url == null || getdata == null )
		{
			// An error is occured.
			mListener.onPaymentError( WvHelperResponse.PARAMETER_INVALIDATE, null );
			return;
		}
		
		mBaseUrl	= url;
		if(mInitUrl.length()<=0) mInitUrl = url;
		// getdata is appended after "?" exactly as given.
		String purchaseUri = url + "?" + getdata;
		mWebview.loadUrl( purchaseUri );			
	}
	
	public void purchaseWithGetData( String url, Map<String, String> parms )
	{
		if( getFinished() )
		{
			// An error is occured.
			mListener.onPaymentError( WvHelperResponse.INITIALIZE_FAIL, null );
			return;
		}
		
		if( url == null || parms == null )
		{
			// An error is occured.
			mListener.onPaymentError( WvHelperResponse.PARAMETER_INVALIDATE, null );
			return;
		}
		
		mBaseUrl	= url;
		if(mInitUrl.length()<=0) mInitUrl = url;
		String purchaseUri = url + "?" + makeEntity( parms );
		mWebview.loadUrl( purchaseUri );
	}
	
	/**
	 * Setting finished first makes onPageFinished return early for any load that ends during or
	 * after this call.
	 */
	public void dispose()
	{			
		setFinished( true );
		
		if( mLoading != null && mLoading.isShowing() )
		{
			stopLoading();
		}
		
		mWebview.stopLoading();
		mWebview.setVisibility( View.INVISIBLE );
	}
	
	/**
	 * Joins each entry as name=value followed by "&" in map iteration order. For example, {a=1}
	 * becomes "a=1&", keeping the trailing "&".
	 */
	private String makeEntity( Map<String, String> parms )
	{
		String retVal = "";
		
		if( parms == null )
			return null;
		
		for ( String str : parms.keySet() )
		{
			retVal += new BasicNameValuePair( str, parms.get( str ) ).toString() + "&";
		}
		
		return retVal;
	}

	private void viewCreate( boolean isExitBtn )
	{
		mActivity.requestWindowFeature( Window.FEATURE_NO_TITLE );

		mInner = new Paint();
		mInner.setARGB( 255, 75, 75, 75 );
		mInner.setAntiAlias( true );

		mBorder = new Paint();
		mBorder.setARGB( 255, 255, 255, 255 );
		mBorder.setAntiAlias( true );
		mBorder.setStyle( Paint.Style.STROKE );
		mBorder.setStrokeWidth( 2f );
		
		setGravity( Gravity.BOTTOM );
		
		LinearLayout layout = new LinearLayout( mContext );
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT ) );

		if ( isExitBtn )
		{
			createExitButton( layout );
		}
		
		createWebView( layout );
		
		addView( layout );
	}
	
	private void createExitButton( LinearLayout layout )
	{
		mButton = new Button( mContext );
		mButton.setLayoutParams( new RelativeLayout.LayoutParams( BTN_WIDTH, BTN_HEIGHT ) );
		mButton.setText( "X" );
		mButton.setTextSize( 10 );
		mButton.setWidth( BTN_WIDTH );
		mButton.setHeight( BTN_HEIGHT );
		mButton.setGravity( Gravity.CENTER );
		// Cancel does not set the finished flag, so pages that finish later are still matched and
		// reported.
		mButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{				
				mWebview.stopLoading();
				
				// user cancel
				mListener.onPaymentError( WvHelperResponse.PAYMENT_CANCEL, null );
			}
		} );

		layout.addView( mButton );
	}
	
	private void createWebView( LinearLayout layout )
	{
		mWebview = new WebView( mContext );		
		mWebview.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT ) );
		mWebview.getSettings().setJavaScriptEnabled( true );
		mWebview.getSettings().setLoadWithOverviewMode( true );		
		mWebview.setVerticalScrollBarEnabled( true );
		mWebview.setVerticalScrollbarOverlay( true );
		mWebview.setWebViewClient( new RollingWebViewClient() );
		mWebview.setWebChromeClient( new RollingWebChromeClient() );

		layout.addView( mWebview );
		mWebview.requestFocus();
	}

	public class RollingWebViewClient extends WebViewClient
	{
		@Override
		// Reject pages whose SSL certificate is invalid.
		public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error )
		{
			handler.cancel();
		}
		
		
		/**
		 * Loads every navigation in this same WebView, so redirects also pass through
		 * onPageStarted and onPageFinished here.
		 */
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			view.loadUrl( url );
			
			return true;
		}
		
		public void onLoadResource( WebView view, String url )
		{
			super.onLoadResource( view, url );
		}

		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{	
			// Dismisses any open dialog before startLoading replaces mLoading; otherwise a
			// redirect chain would leave earlier dialogs on screen.
			stopLoading();
			startLoading();
		}

		/**
		 * Order: dismiss the dialog, stop if disposed, report onPaymentFinish for every page, then
		 * fire at most one prefix match.
		 */
		public void onPageFinished( WebView view, String url )
		{
			stopLoading();
			
			if( getFinished() )
				return;
			
			mListener.onPaymentFinish( WvHelperResponse.NORMAL_OK, url );
				
			try
			{
				// The init prefix is tested only until it first matches, so later pages sharing it
				// can still reach the complete or error checks. The length test keeps substring in
				// range. For example, prefix "abc" matches "ABCdef".
				if( !getInited() && mInitUrl != null && url.length() >= mInitUrl.length() && url.substring( 0, mInitUrl.length() ).equalsIgnoreCase( mInitUrl ) )
				{					
					setInited( true );
					stopLoading();
					
					mListener.onInitialize( WvHelperResponse.RESPONSE_OK, url );
				}
				else if( mCompleteUrl != null && url.length() >= mCompleteUrl.length() && url.substring( 0, mCompleteUrl.length() ).equalsIgnoreCase( mCompleteUrl ) )
				{						
					mListener.onPaymentComplete( WvHelperResponse.RESPONSE_OK, url );
				}
				else if( mErrorUrl != null && url.length() >= mErrorUrl.length() && url.substring( 0, mErrorUrl.length() ).equalsIgnoreCase( mErrorUrl ) )
				{						
					mListener.onPaymentError( WvHelperResponse.PAYMENT_FAIL, url );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}

		/**
		 * Only dismisses the dialog; the listener gets no error callback.
		 */
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			stopLoading();
		}
	}

	public class RollingWebChromeClient extends WebChromeClient
	{
		/**
		 * Shows the page's alert as a native dialog. Returning true tells the WebView the alert is
		 * handled, and the page waits until OK calls confirm.
		 */
		public boolean onJsAlert( WebView view, String url, String message, final JsResult result )
		{
			new AlertDialog.Builder( view.getContext() ).setIcon( android.R.drawable.ic_dialog_alert ).setTitle( "" ).setMessage( message )
				.setNeutralButton( "OK", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						result.confirm();
					}
				} ).show();
			
			return true;
		}

		/**
		 * Cancel returns false to the page's confirm() and OK returns true.
		 */
		public boolean onJsConfirm( WebView view, String url, String message, final JsResult result )
		{
			new AlertDialog.Builder( view.getContext() ).setIcon( android.R.drawable.ic_dialog_alert ).setTitle( "" ).setMessage( message )
				.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						result.cancel();
					}
				} ).setNeutralButton( "OK", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						result.confirm();
					}
				} ).show();
			
			return true;
		}

		public void onProgressChanged( WebView view, int newProgress )
		{
			super.onProgressChanged( view, newProgress );
		}
	}
		
	/**
	 * A non-cancelable dialog blocks input until the page finishes or fails.
	 */
	private void startLoading()
	{
		mLoading = new ProgressDialog( mContext );
		mLoading.setTitle( "" );
		mLoading.setMessage( "Loading..." );
		mLoading.setIndeterminate( true );
		mLoading.setCancelable( false );
		
   		mLoading.show();
	}
	
	private void stopLoading()
	{
		// The null check is needed because no dialog exists before the first onPageStarted.
		if( mLoading != null && mLoading.isShowing() )
		{
   		    mLoading.dismiss();
		}
	}
	
	private boolean getFinished()
	{
		return mFinished;
	}
	
	private void setFinished( boolean val )
	{
		mFinished	= val;
	}
	
	private boolean getInited()
	{
		return mInited;
	}
	
	private void setInited( boolean val )
	{
		mInited	= val;
	}
}
