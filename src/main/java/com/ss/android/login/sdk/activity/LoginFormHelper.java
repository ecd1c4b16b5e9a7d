/*
 * Builds the phone-number account screens as fragments hosted by MobileActivity: password login,
 * one-tap SMS login, registration, password reset and change, mobile binding, password setup and
 * ID card verification, plus a captcha dialog and shared input helpers. Each screen extends
 * BaseLoginFragment, which creates a LoginRequestClient and a WeakHandler in onActivityCreated.
 * Requests report back by posting response objects through that handler to onMessage, where each
 * subclass handles its own successful responses and passes the rest up the chain. At the base, a
 * failed response that asks for a captcha opens CaptchaDialogFragment. Flow state such as the
 * mobile number and code countdown lives in the activity's FlowStep objects, which fragments of
 * one flow share, and the login-type successes return access_token and uid extras with RESULT_OK.
 */
package com.ss.android.login.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ss.android.task.lifecycle.BaseFragment;
import com.ss.android.download.util.BackgroundTask;
import com.ss.android.download.util.FormValidator;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.SpannableBuilder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.ToastUtils;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.login.sdk.AccountUrls;
import com.ss.android.login.sdk.LoginAppData;
import com.ss.android.login.sdk.LoginSdkBase;
import com.ss.android.login.sdk.model.LoginResponse;
import com.ss.android.login.sdk.session.CodeCountdown;
import com.ss.android.login.sdk.session.EventLogger;
import com.ss.android.login.sdk.session.IdCardValidator;
import com.ss.android.login.sdk.session.IdMapper;
import com.ss.android.login.sdk.session.LoginRequestClient;
import com.ss.android.login.sdk.session.LogoutListener;
import com.ss.android.login.sdk.session.RouteBuilder;
import com.ss.android.login.sdk.session.SessionManager;
import com.ss.android.sdk.SdkConfig;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.activity.BrowserActivity;
import com.ss.android.sdk.article.base.download.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Holds the static text-field helpers used by the screens below, plus every fragment type as a
 * nested class; the abstract bases are private, so only the concrete screens and the captcha
 * dialog are reachable from outside.
 */
public final class LoginFormHelper {
   /**
    * Adds a watcher that, each time the field becomes empty, sets its hint color to the
    * edit_hint_color resource mapped through IdMapper for the current night mode; non-empty edits
    * leave the color alone and a null field is ignored.
    */
   private static void applyEmptyHintColor(final EditText editText, final Resources resources) {
      if (editText == null) {
         return;
      }

      editText.addTextChangedListener(new TextWatcher() {
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         public void afterTextChanged(Editable s) {
            if (s.toString().length() == 0) {
               // Night mode is read on every clear rather than once at bind time, so a theme
               // switch made after binding shows up the next time the field is emptied.
               editText.setHintTextColor(resources.getColor(IdMapper.mapIdIfEnabled(
                  ResourceFinder.getInstance().getIdentifier("color", "edit_hint_color")
                  , SdkAppData.getInstance().isNightMode())));
            }

         }
      });
   }

   /**
    * Keeps clearButton visible only while the field has focus and holds text, and empties the
    * field when the button is tapped. Visibility is set once at bind time, then kept in step by a
    * focus listener and a text watcher; a null field or button makes this a no-op.
    */
   public static void bindClearButton(final EditText editText, final View clearButton) {
      if (editText == null || clearButton == null) {
         return;
      }

      updateClearVisibility(clearButton, editText.getText(), editText.hasFocus());
      // A view holds a single focus listener, so the one already installed (for example by
      // focusAndShowKeyboard) is captured here and called after the new logic; without this the
      // earlier behavior would be lost.
      final View.OnFocusChangeListener previous = editText.getOnFocusChangeListener();
      editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

         public void onFocusChange(View v, boolean hasFocus) {
            // Only events for this field change visibility; losing focus hides the button whatever
            // the text, while the previous listener below still runs for every event.
            if (editText == v) {
               if (hasFocus) {
                  updateClearVisibility(clearButton, editText.getText(), editText.hasFocus());
               } else {
                  clearButton.setVisibility(View.GONE);
               }
            }

            if (previous != null) {
               previous.onFocusChange(v, hasFocus);
            }
         }
      });
      clearButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Setting empty text fires the watcher added below, which then hides the button
            // because the length is zero.
            editText.setText("");
         }
      });
      editText.addTextChangedListener(new TextWatcher() {
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         public void onTextChanged(CharSequence s, int start, int before, int count) {

         }

         public void afterTextChanged(Editable s) {
            updateClearVisibility(clearButton, s, editText.hasFocus());
         }
      });
   }

   /**
    * Wraps the view's focus listener so that the given listener runs first and the one already
    * installed runs second; bindClearButton uses the opposite order, so the order of these calls
    * decides which logic sees a focus change first.
    */
   private static void chainFocusListener(final View view, final View.OnFocusChangeListener listener) {
      final View.OnFocusChangeListener previous = view.getOnFocusChangeListener();
      view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         public void onFocusChange(View v, boolean hasFocus) {
            if (listener != null) {
               listener.onFocusChange(v, hasFocus);
            }

            if (previous != null) {
               previous.onFocusChange(v, hasFocus);
            }
         }
      });
   }



   /**
    * Decides visibility from focus and text length; for example focused with "13" gives VISIBLE,
    * focused with "" gives GONE, and unfocused gives GONE whatever the text. text must not be
    * null.
    */
   private static void updateClearVisibility(View clearButton, Editable text, boolean hasFocus) {
      if (hasFocus) {
         if (text.toString().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
         } else {
            clearButton.setVisibility(View.GONE);
         }
      } else {
         clearButton.setVisibility(View.GONE);
      }

   }

   /**
    * Collects a name and an ID number, checks them locally, then posts them to verifyUrl in the
    * background and finishes the activity with resultSuccess or resultFailure. getFlowStep returns
    * null, so the inherited flowStep stays null and this screen touches no shared flow state.
    */
   public static class CardIdVerifyFragment extends BaseLoginFragment implements View.OnClickListener{
      private EditText nameInput;
      private EditText idInput;
      private TextView  verifyButton;
      private TextView  errorView;

      /**
       * Read inside the background task at request time, so assigning it changes every later
       * submission from any instance.
       */
      public static String verifyUrl = AccountUrls.cardIdVerifyPath;

      /**
       * Result codes handed to Activity.setResult; onMessage uses resultSuccess for message 10 and
       * resultFailure for any other message.
       */
      public static int resultSuccess = 100;
      public static int resultFailure = 101;

      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
      }

      public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
         // Inflated with a null parent and attachToRoot false, so no layout params from a parent
         // container are applied to the root view.
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier(
                 "layout", "card_id_virify_fragmeng"), null, false);
         errorView = contentView.findViewById(ResourceFinder.getInstance().getIdentifier(
                 "id", "card_id_verify_input_error"));
         nameInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "name_input"));
         idInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "card_id_input"));
         verifyButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "card_id_verify"));
         verifyButton.setOnClickListener(this);
         return contentView;
      }





      protected void onThemeApplied() {

      }

      protected void onCaptchaAnswered(final String answer, int internalScenario) {
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return null;
      }

      @Override
      public void onClick(View v) {
         if (v.getId() == ResourceFinder.getInstance().getIdentifier("id", "card_id_verify")) {
            verifyInput();
         }
      }

      /**
       * Validates before any request: an empty name or an ID that IdCardValidator rejects shows
       * the error view and sends nothing; only when both pass is the request started, the loading
       * dialog shown and the error hidden.
       */
      private void verifyInput(){
         final String nameStr = nameInput.getText().toString();
         // This first visibility change only reflects the name; the combined check further down
         // sets the final state.
         if(TextUtils.isEmpty(nameStr)){
            errorView.setVisibility(View.VISIBLE);
         } else {
            errorView.setVisibility(View.INVISIBLE);
         }

         final String idStr = idInput.getText().toString();
         boolean valid = false;
         try {
            // A thrown exception leaves valid false, so malformed input that makes the validator
            // throw is treated as invalid rather than crashing the click.
            valid = IdCardValidator.isValid(idStr);
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (!valid || TextUtils.isEmpty(nameStr)) {
            errorView.setVisibility(View.VISIBLE);
         } else {
            submitIdentity(nameStr, idStr);
            showLoading();
            errorView.setVisibility(View.INVISIBLE);
         }
      }

      @Override
      public void onMessage(Message msg) {
         // Needs a ready view and an attached activity; any message other than 10, including 11
         // from errors, finishes with resultFailure, and the loading dialog is hidden before
         // finishing in both cases.
         if (!isViewReady()){
            return;
         }
         if (getActivity() == null) {
            return;
         }
         if (msg.what == 10) {
            getActivity().setResult(resultSuccess);
         } else {
            getActivity().setResult(resultFailure);
         }
         hideLoading();
         getActivity().finish();
      }

      /**
       * Posts id_number and id_name, plus token when the session holds an access token, then
       * decides from the JSON reply: only message "success" with data.verify_result equal to 1
       * posts 10. Any other reply, for example {"message":"success","data":{"verify_result":0}},
       * an empty body, or any exception posts 11.
       */
      private void submitIdentity(final String name, final String idNum) {
         Runnable runnable = new Runnable() {
            @Override
            public void run() {
               try {
                  BasicNameValuePair idNumberPair = new BasicNameValuePair("id_number", idNum);
                  BasicNameValuePair idNamePair = new BasicNameValuePair("id_name", name);

                  List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
                  postData.add(idNumberPair);
                  postData.add(idNamePair);

                  // The token is optional; with no access token the request goes out with just the
                  // two identity fields.
                  String token = SessionManager.getInstance().getAccessToken();
                  if (!TextUtils.isEmpty(token)) {
                     postData.add(new BasicNameValuePair("token", token));
                  }

                  String result = NetworkUtils.httpPost(0, verifyUrl, postData);
                  if (!StringUtils.isEmpty(result)) {
                     JSONObject resultObject = new JSONObject(result);
                     String message = resultObject.optString("message");
                     if ("success".equals(message)){
                        JSONObject data = resultObject.optJSONObject("data");
                        if (data != null) {
                           int verifyResult = data.optInt("verify_result");
                           if (verifyResult == 1) {
                              messageHandler.obtainMessage(10).sendToTarget();
                              return;
                           }
                        }
                     }
                  }

                  messageHandler.obtainMessage(11).sendToTarget();
               } catch (Exception e) {
                  e.printStackTrace();
                  messageHandler.obtainMessage(11).sendToTarget();
               }

            }
         };

         // Runs the request off the UI thread; the result reaches onMessage only through
         // messageHandler, which is why the runnable posts message codes instead of touching
         // views.
         BackgroundTask task = new BackgroundTask(runnable, "certification", true);
         task.start();
      }
   }

   /**
    * Second step of binding a mobile: the reset-flow FlowStep supplies the number, and the text
    * typed in the inherited input field is sent as the code through bindMobile. A successful
    * BindMobileResponse stores the number as the last login mobile and finishes with RESULT_OK and
    * no extras.
    */
   public static class BindMobileFragment extends LoginFormHelper.PasswordBaseFragment {

      public BindMobileFragment() {

      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // Color for the highlighted number in the prompt, chosen through IdMapper with the
         // fragment's current nightMode value.
         final int highlightColor = this.getResources().getColor(IdMapper.mapIdIfEnabled(ResourceFinder
            .getInstance().getIdentifier("color", "mobile_highlight_text"), this.nightMode));
         if(titleView != null) {
            titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "bind_mobile"));
         }

         submitButton.setText(ResourceFinder.getInstance().getIdentifier("string", "label_confirm"));
         if(titleDesc != null) {
            // The prompt reads bind_prompt1, then flowStep.mobile in the highlight color, then
            // bind_prompt2, all built into one spannable text.
            titleDesc.setText((new SpannableBuilder())
                    .append(this.getString(ResourceFinder.getInstance().getIdentifier("string", "bind_prompt1")))
                    .startSpan(new ForegroundColorSpan(highlightColor))
                    .append(this.flowStep.mobile)
                    .endSpan()
                    .append(this.getString(SdkConfig.getStringId("bind_prompt2")))
                    .build());
         }

      }

      protected void onThemeApplied() {
         super.onThemeApplied();
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return this.getResetStep();
      }

      protected void sendVerificationCode(String verificationCode) {
         // Resends the code for the flow's mobile using scenario 9; verificationCode carries a
         // captcha answer when one is given and is null for a plain resend.
         this.requestClient.sendCode(this.messageHandler, this.flowStep.mobile, verificationCode, 9);
      }

      protected void submitCredentials(String code, String captcha) {
         this.requestClient.bindMobile(this.messageHandler, this.flowStep.mobile, code, captcha);
      }

      /**
       * Called by PasswordBaseFragment.onMessage only for message 10 carrying a non-captcha
       * response; response types other than BindMobileResponse are ignored here.
       */
      protected void handleResponse(LoginRequestClient.BaseResponse response) {
         if(response instanceof LoginRequestClient.BindMobileResponse) {
            ToastUtils.showToast(this.getActivity(), ResourceFinder.getInstance()
                    .getIdentifier("string", "bind_mobile_success"));
            LoginAppData.getLoginInstance().setLastLoginMobile(this.flowStep.mobile);
            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            mobileActivity.setResult(Activity.RESULT_OK);
            mobileActivity.finish();
         }

      }

      /**
       * Drops messages that are not responses for a ready, attached view before deferring to
       * PasswordBaseFragment.onMessage.
       */
      public void onMessage(Message msg) {
         if(!this.isValidResponse(msg)) {
            return;
         }

         if (msg.obj instanceof LoginRequestClient.BindMobileResponse && msg.what == 10) {
         }

         super.onMessage(msg);
      }
   }

   /**
    * First step of binding: mobile entry with the user agreement shown, send-code type 8, then
    * BindMobileFragment. Both steps use the reset FlowStep, so the number and countdown stored
    * here carry over to the next screen.
    */
   public static class BindMobileInputFragment extends LoginFormHelper.MobileInputBaseFragment {
      public BindMobileInputFragment() {
      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // Runs after the base onActivityCreated, so this title replaces anything the base set.
         this.titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "bind_mobile"));
         this.userAgreementLayout.setVisibility(View.VISIBLE);
      }

      protected int getSendCodeType() {
         return 8;
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return this.getResetStep();
      }

      protected Fragment createNextFragment() {
         return new BindMobileFragment();
      }

      protected void onInvalidMobile() {
      }

      /**
       * Hides the loading dialog before deferring so it closes even for responses the base then
       * ignores.
       */
      public void onMessage(Message msg) {
         if(!this.isValidResponse(msg)) {
            return;
         }

         this.hideLoading();
         if (msg.obj instanceof LoginRequestClient.SendCodeResponse && msg.what == 10) {
         }

         super.onMessage(msg);
      }
   }

   /**
    * Changes the password of the signed-in account using a code and a new password. Codes are sent
    * with scenario 14 to the flow's mobile, while changePassword itself takes only the code,
    * password and optional captcha; success finishes with RESULT_OK and no extras.
    */
   public static class ChangePasswordFragment extends LoginFormHelper.CodePasswordBaseFragment {
      public ChangePasswordFragment() {
      }

      protected void sendVerificationCode(String verificationCode) {
         this.requestClient.sendCode(this.messageHandler, this.flowStep.mobile, verificationCode, 14);
      }

      protected void submitCodeAndPassword(String code, String password, String captcha) {
         this.requestClient.changePassword(this.messageHandler, code, password, captcha);
      }

      protected void handleResponse(LoginRequestClient.BaseResponse response) {
         if(response instanceof LoginRequestClient.ChangePasswordResponse) {
            ToastUtils.showToast(this.getActivity(), ResourceFinder.getInstance().getIdentifier("string", "change_password_success"));
            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            mobileActivity.setResult(Activity.RESULT_OK);
            mobileActivity.finish();
         }

      }

      protected void onInvalidInput() {
      }

      /**
       * Runs after CodePasswordBaseFragment.onActivityCreated, so these texts replace its
       * find_password title and btn_login button label.
       */
      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         this.titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "change_password"));
         this.nextButton.setText(ResourceFinder.getInstance().getIdentifier("string", "confirm_change"));
      }
   }

   /**
    * Resets a forgotten password with a code sent to the flow's mobile, logging analytics events
    * along the way. Success also signs the user in: the response's userData goes to SessionManager
    * and back to the caller as access_token and uid extras, both empty strings when userData is
    * null.
    */
   public static class ResetPasswordFragment extends LoginFormHelper.CodePasswordBaseFragment {
      public ResetPasswordFragment() {
      }

      protected void sendVerificationCode(String verificationCode) {
         // The retry event is logged for every send, including sends triggered by a captcha answer
         // through onCaptchaAnswered.
         this.logger.log(this.getActivity(), "forget_psw_authcode_retry");
         this.requestClient.sendCode(this.messageHandler, this.flowStep.mobile, verificationCode, 5);
      }

      protected void submitCodeAndPassword(String code, String password, String captcha) {
         this.requestClient.resetPassword(this.messageHandler, this.flowStep.mobile, code, password, captcha);
      }

      protected void handleResponse(LoginRequestClient.BaseResponse response) {
         if(response instanceof LoginRequestClient.ResetPasswordResponse) {
            ToastUtils.showToast(this.getActivity(), ResourceFinder.getInstance().getIdentifier("string", "change_password_success"));
            LoginAppData.getLoginInstance().setLastLoginMobile(this.flowStep.mobile);
            Intent data = new Intent();
            LoginResponse userData = ((LoginRequestClient.ResetPasswordResponse)response).userData;
            // Builds message 1001 carrying userData for SessionManager to apply; it is handed over
            // directly and not sent to messageHandler here.
            SessionManager.getInstance().applyStateMessage(
                    Message.obtain(this.messageHandler, 1001, userData));
            data.putExtra("access_token", userData == null ? "" : userData.accessToken);
            data.putExtra("uid", userData == null ? "" : userData.userId);
            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            mobileActivity.setResult(Activity.RESULT_OK, data);
            mobileActivity.finish();
         }

      }

      /**
       * Repeats the validator's checks only to choose which events to log, so one failed click can
       * log both: for example an empty code together with a password shorter than
       * reset_password_min_length logs the code event and then the password event.
       */
      protected void onInvalidInput() {
         if(StringUtils.isEmpty(this.codeInput.getText().toString())) {
            this.logger.log(this.getActivity(), "forget_psw_authcode_error");
         }

         if(StringUtils.isEmpty(this.passwordInput.getText().toString()) ||
                 this.passwordInput.getText().toString().length() < this.getActivity()
                         .getResources().getInteger(ResourceFinder.getInstance()
                         .getIdentifier("integer", "reset_password_min_length")) ||
                 this.passwordInput.getText().toString().length() > this.getActivity()
                         .getResources().getInteger(ResourceFinder.getInstance()
                         .getIdentifier("integer", "reset_password_max_length")) ||
                 StringUtils.containsChinese(this.passwordInput.getText().toString())) {
            this.logger.log(this.getActivity(), "forget_psw_psw_error");
         }

      }

      /**
       * Logs the outcome first and always defers afterwards, so the base classes still handle
       * success, captcha prompts and errors; errorCode 1202 on a failed reset is logged under the
       * code-error event.
       */
      public void onMessage(Message msg) {
         if(!this.isValidResponse(msg)) {
            return;
         }

         if(msg.obj instanceof LoginRequestClient.ResetPasswordResponse) {
            if(msg.what == 10) {
               this.logger.log(this.getActivity(), "forget_psw_register");
            } else if(((LoginRequestClient.ResetPasswordResponse)msg.obj).errorCode == 1202) {
               this.logger.log(this.getActivity(), "forget_psw_authcode_error");
            }
         }
         super.onMessage(msg);
      }
   }

   /**
    * First step of password recovery: mobile entry with the agreement layout hidden, send-code
    * type 4, then ResetPasswordFragment; both use the reset FlowStep, so the number entered here
    * is the one the reset is sent for.
    */
   public static class FindPasswordInputFragment extends LoginFormHelper.MobileInputBaseFragment {
      public FindPasswordInputFragment() {
      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         this.titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "find_password"));
         this.userAgreementLayout.setVisibility(View.GONE);
      }

      protected int getSendCodeType() {
         return 4;
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return this.getResetStep();
      }

      protected Fragment createNextFragment() {
         return new LoginFormHelper.ResetPasswordFragment();
      }

      protected void onInvalidMobile() {
         this.logger.log(this.getActivity(), "forget_psw_tel_error");
      }

      /**
       * Logs the send-code outcome before deferring; a failed send with errorCode 1006 is logged
       * under the number-not-found event.
       */
      public void onMessage(Message msg) {
         if(!this.isValidResponse(msg)) {
            return;
         }

         this.hideLoading();
         if(msg.obj instanceof LoginRequestClient.SendCodeResponse){
            if(msg.what == 10) {
               this.logger.log(this.getActivity(), "forget_psw_next");
            } else if(((LoginRequestClient.SendCodeResponse)msg.obj).errorCode == 1006) {
               this.logger.log(this.getActivity(), "forget_psw_tel_not_exist");
            }
         }
         super.onMessage(msg);
      }
   }

   /**
    * Lets the signed-in user set a password with a code sent to their mobile, or log out to switch
    * accounts. It has its own layout and validator but follows the same countdown and message
    * handling as CodePasswordBaseFragment. When its view is destroyed it reports login success to
    * LoginSdkBase unless the logout path cleared notifySuccessOnDestroy first.
    */
   public static class SetPasswordFragment extends BaseLoginFragment implements LogoutListener {
      public SetPasswordFragment(){}

      private EditText passwordInput;
      private ImageView clearPasswordButton;
      private View passwordFrame;
      private EditText codeInput;
      private ImageView clearCodeButton;
      private View codeFrame;
      private TextView accountLabel;
      private TextView confirmButton;
      private TextView cancelButton;
      private TextView resendButton;
      private TextView changeAccountButton;

      /**
       * Driven from the reset FlowStep's send time and duration; started and stopped with onResume
       * and onPause.
       */
      private CodeCountdown countdown;
      private FormValidator validator;
      /**
       * Chooses the label shown when the countdown reaches zero: the first-send label until the
       * user has tapped resend once, the second-send label afterwards.
       */
      private boolean resendClicked = false;
      private String mobile;
      /**
       * Cleared only by a logout reported through notifyLoginListeners, so cancel, back and
       * success all still notify login success in onDestroyView.
       */
      private boolean notifySuccessOnDestroy = true;

      /**
       * Takes the number from the "mobile" argument when arguments exist, else from the last login
       * mobile; arguments without that key leave mobile null, and onActivityCreated then keeps the
       * flow step's existing number.
       */
      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Bundle args = this.getArguments();
         if (args != null) {
            this.mobile = args.getString("mobile");
         } else {
            this.mobile = LoginAppData.getLoginInstance().getLastLoginMobile();
         }
      }

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier(
                 "layout", "mobile_setup_password_fragment"), container, false);
         this.accountLabel = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "account"));
         this.confirmButton = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "confirm_btn"));
         this.cancelButton = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "cancel"));
         this.changeAccountButton = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "change_account"));
         this.passwordInput = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "password_input"));
         this.clearPasswordButton = contentView.findViewById(ResourceFinder
                 .getInstance().getIdentifier("id", "clear_password"));
         this.codeInput = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "code_input"));
         this.clearCodeButton = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "clear_code"));
         this.resendButton = contentView.findViewById(ResourceFinder
                 .getInstance().getIdentifier("id", "resend_btn"));
         this.codeFrame = contentView.findViewById(ResourceFinder
                 .getInstance().getIdentifier("id", "code_frame"));
         this.passwordFrame = contentView.findViewById(ResourceFinder
                 .getInstance().getIdentifier("id", "password_frame"));
         return contentView;
      }

      /**
       * The framework calls this after onActivityCreated, so flowStep is already set; a
       * pendingMobile left by another screen is promoted to mobile once and cleared so it is not
       * applied again.
       */
      @Override
      public void onViewStateRestored(Bundle savedInstanceState) {
         super.onViewStateRestored(savedInstanceState);
         if (!TextUtils.isEmpty(flowStep.pendingMobile)) {
            flowStep.mobile = flowStep.pendingMobile;
            flowStep.pendingMobile = null;
         }
         accountLabel.setText(getString(ResourceFinder.getInstance()
                 .getIdentifier("string", "ss_password_setup_account"), flowStep.mobile));
      }

      /**
       * Runs the setup in order: the base assigns flowStep, the chosen mobile overrides it, then
       * validation, title, keyboard focus, field helpers, countdown and button listeners are
       * attached.
       */
      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         Bundle args = this.getArguments();
         String titleBar = null;
         if (args != null) {
            titleBar = args.getString("bundle_title");
         }
         if (!StringUtils.isEmpty(this.mobile)) {
            flowStep.mobile = mobile;
         }
         // Rules checked on confirm: password non-empty, passes the text check, within the
         // reset_password_max_length and reset_password_min_length resources, and code non-empty.
         validator = FormValidator.of(getActivity())
                 .requireNonEmpty(passwordInput, ResourceFinder.getInstance().getIdentifier(
                         "string", "error_password_empty"))
                 .requireValidText(passwordInput, ResourceFinder.getInstance().getIdentifier(
                         "string", "error_password_chinese"))
                 .requireMaxLength(passwordInput, getActivity().getResources().getInteger(
                         ResourceFinder.getInstance().getIdentifier("integer", "reset_password_max_length")),
                         ResourceFinder.getInstance().getIdentifier("string", "password_error_hint"))
                 .requireMinLength(passwordInput, getActivity().getResources().getInteger(
                         ResourceFinder.getInstance().getIdentifier("integer", "reset_password_min_length")),
                         ResourceFinder.getInstance().getIdentifier("string", "password_error_hint"))
                 .requireNonEmpty(codeInput, ResourceFinder.getInstance().getIdentifier(
                                 "string", "error_captcha_empty"));

         // A non-empty bundle_title argument wins; otherwise the default setup title is used.
         this.titleView.setText(!StringUtils.isEmpty(titleBar) ? titleBar : this.getString(
                 ResourceFinder.getInstance().getIdentifier("string", "ss_password_setup_title")));
         // Called before bindClearButton on the same field, so bindClearButton wraps the keyboard
         // listener and still calls it after updating the clear button.
         this.focusAndShowKeyboard(passwordInput);

         LoginFormHelper.applyEmptyHintColor(codeInput, getResources());

         LoginFormHelper.bindClearButton(codeInput, clearCodeButton);
         LoginFormHelper.applyEmptyHintColor(passwordInput, getResources());

         LoginFormHelper.bindClearButton(passwordInput, clearPasswordButton);
         resendButton.setText(ResourceFinder.getInstance().getIdentifier(
                 "string", "ss_password_setup_code_button_first"));

         // Built from the flow step's saved send time and duration, which onMessage refreshes
         // after each successful send; the listener keeps resend disabled with a remaining-time
         // label while remainingSeconds is positive and re-enables it at zero.
         countdown = new CodeCountdown(flowStep.sentTime, flowStep.countdownSeconds, new CodeCountdown.CountdownListener() {
            public void onTick(long remainingSeconds) {
               if (remainingSeconds > 0L) {
                  SetPasswordFragment.this.resendButton.setText(
                          SetPasswordFragment.this.getString(
                                  ResourceFinder.getInstance().getIdentifier("string", "resend_info_time"),
                                  remainingSeconds));
                  SetPasswordFragment.this.resendButton.setEnabled(false);
               } else {
                  if (!resendClicked) {
                     SetPasswordFragment.this.resendButton.setText(
                             ResourceFinder.getInstance().getIdentifier("string", "ss_password_setup_code_button_first"));
                  } else {
                     SetPasswordFragment.this.resendButton.setText(
                             ResourceFinder.getInstance().getIdentifier("string", "ss_password_setup_code_button_second"));
                  }
                  SetPasswordFragment.this.resendButton.setEnabled(true);
               }

            }
         });
         // Disables resend right away so repeated taps send nothing more until onMessage or the
         // countdown enables it again; a null captcha means a plain send.
         this.resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SetPasswordFragment.this.showLoading();
               resendButton.setEnabled(false);
               resendClicked = true;
               SetPasswordFragment.this.sendVerificationCode(null);
            }
         });
         this.confirmButton.setSelected(true);
         // Submits only when the validator passes; on failure nothing is sent and the validator
         // reports the error.
         this.confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if (SetPasswordFragment.this.validator.validate()) {
                  SetPasswordFragment.this.showLoading();
                  SetPasswordFragment.this.hideKeyboard(passwordInput);
                  SetPasswordFragment.this.showLoading();
                  SetPasswordFragment.this.submitCodeAndPassword(codeInput.getText().toString(), passwordInput.getText().toString(), null);
               }

            }
         });
         // Leaves with RESULT_OK and no extras, the same code success uses; because
         // notifySuccessOnDestroy is still true, onDestroyView then reports login success.
         this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SetPasswordFragment.this.hideKeyboard(passwordInput);
               MobileActivity mobileActivity = (MobileActivity)SetPasswordFragment.this.getActivity();
               mobileActivity.setResult(Activity.RESULT_OK);
               mobileActivity.finish();
            }
         });
         // Asks for confirmation first; the positive button registers this fragment with
         // SessionManager and starts an asynchronous logout, whose outcome arrives in
         // notifyLoginListeners.
         this.changeAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               SetPasswordFragment.this.hideKeyboard(passwordInput);
               AlertDialog.Builder builder = SdkAppData.getInstance().createAlertDialogBuilder(SetPasswordFragment.this.getActivity());
               builder.setTitle(ResourceFinder.getInstance().getIdentifier("string", "ss_password_setup_change_account_tip"));
               builder.setMessage(ResourceFinder.getInstance().getIdentifier("string", "ss_password_setup_change_account_alert"));
               builder.setPositiveButton(SetPasswordFragment.this.getString(ResourceFinder.getInstance().getIdentifier(
                       "string", "ss_password_setup_ok")), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     SetPasswordFragment.this.showLoading();
                     SessionManager sessionManager = SessionManager.getInstance();
                     sessionManager.addLoginListener(SetPasswordFragment.this);
                     sessionManager.logoutAsync();
                  }
               });
               builder.setNegativeButton(SetPasswordFragment.this.getString(ResourceFinder.getInstance().getIdentifier(
                       "string", "ss_password_setup_cancel")), null);
               builder.create().show();
            }
         });
      }

      protected void sendVerificationCode(String verificationCode) {
         // Uses scenario 14, the same as ChangePasswordFragment; the argument is a captcha answer
         // or null.
         this.requestClient.sendCode(this.messageHandler, this.flowStep.mobile, verificationCode, 14);
      }

      protected void submitCodeAndPassword(String code, String password, String captcha) {
         this.requestClient.changePassword(this.messageHandler, code, password, captcha);
      }

      /**
       * Besides finishing, records in LoginAppData that a password has now been set.
       */
      protected void handleResponse(LoginRequestClient.BaseResponse response) {
         if(response instanceof LoginRequestClient.ChangePasswordResponse) {
            ToastUtils.showToast(this.getActivity(), ResourceFinder.getInstance()
                    .getIdentifier("string", "change_password_success"));
            LoginAppData.getLoginInstance().markPasswordSet();
            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            mobileActivity.setResult(Activity.RESULT_OK);
            mobileActivity.finish();
         }

      }

      /**
       * Keeps the countdown running only while the screen is visible; onPause stops it and the
       * next onResume starts it again from the stored send time.
       */
      public void onResume() {
         super.onResume();
         if (this.countdown != null) {
            this.countdown.start();
         }

      }

      public void onPause() {
         super.onPause();
         if (this.countdown != null) {
            this.countdown.stop();
         }

      }

      /**
       * Reports login success whenever the view goes away, except after a logout has succeeded,
       * which clears the flag first.
       */
      public void onDestroyView() {
         super.onDestroyView();
         if (this.notifySuccessOnDestroy&&LoginSdkBase.getInstance()!=null) {
            LoginSdkBase.getInstance().notifyLoginSuccess();
         }

      }

      protected void onThemeApplied() {

      }

      protected void onCaptchaAnswered(String captcha, int internalScenario) {
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return getResetStep();
      }

      /**
       * Handles success before the base: a SendCodeResponse closes any captcha, stores the new
       * countdown and the current time in the flow step and restarts the countdown; any other
       * non-captcha success goes to handleResponse. A failed SendCodeResponse switches resend to
       * the second-send label and re-enables it, then still reaches the base so captcha prompts
       * work.
       */
      public void onMessage(Message msg) {
         if (!this.isViewReady()){
            return;
         }
         if (this.getActivity() == null) {
            return;
         }
         this.hideLoading();
         if (msg.what == 10) {
            if (msg.obj instanceof LoginRequestClient.SendCodeResponse) {
               this.dismissCaptcha();
               this.flowStep.countdownSeconds = ((LoginRequestClient.SendCodeResponse)msg.obj).countdownSeconds;
               this.flowStep.sentTime = System.currentTimeMillis();
               this.countdown.update(this.flowStep.sentTime, this.flowStep.countdownSeconds);
               return;
            }

            if (msg.obj instanceof LoginRequestClient.BaseResponse&&!(msg.obj instanceof LoginRequestClient.CaptchaResponse)) {
               this.handleResponse((LoginRequestClient.BaseResponse)msg.obj);
               return;
            }
         } else if(msg.obj instanceof LoginRequestClient.SendCodeResponse) {
            resendButton.setText(ResourceFinder.getInstance().getIdentifier(
                    "string", "ss_password_setup_code_button_second"));
            resendButton.setEnabled(true);
         }
         super.onMessage(msg);
      }

      /**
       * Receives the logout result: type 1018 shows messageResId or a default failure toast and
       * stays; type 1017 shows messageResId or a default success toast, clears
       * notifySuccessOnDestroy, restarts login through LoginSdkBase and finishes. Any exception,
       * such as from an activity that has already gone away, is caught and dropped.
       */
      public void notifyLoginListeners(int type, boolean success, int messageResId, Map<String, String> params) {
         this.hideLoading();

         try{
         if (type == 1018) {
            if (messageResId > 0) {
               ToastUtils.showToast(this.getActivity(), messageResId);
            } else {
               ToastUtils.showToast(this.getActivity(), ResourceFinder.getInstance().getIdentifier("string", "ss_logout_fail_unknown"));
            }
         } else if (type == 1017) {
            if (messageResId > 0) {
               ToastUtils.showToast(this.getActivity(), messageResId);
            } else {
               ToastUtils.showToast(this.getActivity(), ResourceFinder.getInstance().getIdentifier("string", "ss_logout_success"));
            }
            notifySuccessOnDestroy = false;
            if (LoginSdkBase.getInstance() != null) {
               LoginSdkBase.getInstance().restartLogin();
            }

            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            mobileActivity.setResult(Activity.RESULT_OK);
            mobileActivity.finish();
         }
         } catch (Exception e) {

         }
      }
   }

   /**
    * Signs in with mobile and password, and links to recovery, registration and one-tap login.
    * Success stores the returned mobile, hands userData to SessionManager and returns access_token
    * and uid; a failure carrying a server message shows a dialog offering recovery or leaving the
    * screen.
    */
   public static class MobileLoginFragment extends LoginFormHelper.BaseLoginFragment {
      public MobileLoginFragment() {
      }

      private EditText mobileInput;
      private ImageView clearMobileButton;
      private View mobileFrame;
      private EditText passwordInput;
      private ImageView clearPasswordButton;
      private View passwordFrame;
      private TextView loginButton;
      private TextView forgetButton;
      private TextView registerButton;
      private TextView directLoginButton;
      private TextView titleDesc;

      private FormValidator validator;
      private String mobile;
      private boolean registerClicked = false;
      private boolean forgetClicked = false;

      /**
       * Same source rules as SetPasswordFragment: the "mobile" argument when arguments exist,
       * otherwise the last login mobile.
       */
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Bundle args = this.getArguments();
         if (args != null) {
            this.mobile = args.getString("mobile");
         } else {
            this.mobile = LoginAppData.getLoginInstance().getLastLoginMobile();
         }
      }

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier("layout"
                 , "mobile_login_fragment"), container, false);

         this.titleDesc = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "title_desc"));
         this.loginButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "login_btn"));
         this.forgetButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "forget"));
         this.registerButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "register"));
         this.passwordInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "password_input"));
         this.clearPasswordButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "clear_password"));
         this.mobileInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "mobile_input"));
         this.clearMobileButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "clear_mobile"));
         this.mobileFrame = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "mobile_frame"));
         this.passwordFrame = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "password_frame"));
         this.directLoginButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "direct_login"));
         return contentView;
      }

      /**
       * Promotes a pendingMobile (set by RegisterMobileFragment's dialog) into the login step,
       * then writes the step's number into the field, replacing any restored field text.
       */
      public void onViewStateRestored(Bundle savedInstanceState) {
         super.onViewStateRestored(savedInstanceState);
         if (!TextUtils.isEmpty(flowStep.pendingMobile)) {
            flowStep.mobile = flowStep.pendingMobile;
            flowStep.pendingMobile = null;
         }

         mobileInput.setText(flowStep.mobile);

      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         Bundle args = this.getArguments();
         String titleBar = null;
         if (args != null) {
            titleBar = args.getString("bundle_title");
         }
         logger.log(this.getActivity(), "show_login");
         if (!StringUtils.isEmpty(this.mobile)) {
            this.flowStep.mobile = mobile;
         }

         // One resource value drives both the exact length the validator requires and the initial
         // focus; with a length of 11, a stored 11-character number puts focus on the password,
         // any other stored value puts the cursor at its end and focuses the mobile field.
         final int mobileLength = this.getActivity().getResources().getInteger(
                 ResourceFinder.getInstance().getIdentifier("integer", "mobile_max_length"));
         // Login needs a non-empty mobile of exactly mobileLength characters and a non-empty
         // password that passes the text check; unlike the reset screens there is no password
         // length rule.
         validator = FormValidator.of(getActivity()).requireNonEmpty(mobileInput, ResourceFinder.getInstance()
                 .getIdentifier("string", "error_mobile_empty"))
                 .requireExactLength(mobileInput, mobileLength, ResourceFinder.getInstance()
                         .getIdentifier("string", "error_mobile_length")).requireNonEmpty(passwordInput,
                         ResourceFinder.getInstance().getIdentifier("string", "error_password_empty"))
                 .requireValidText(passwordInput, ResourceFinder.getInstance().getIdentifier("string",
                         "error_password_chinese"));
         titleView.setText(
                 !StringUtils.isEmpty(titleBar) ? titleBar
                         : getString(SdkConfig.getStringId("login_toutiao")));
         this.titleDesc.setText(SdkConfig.getStringId("login_frag_desc"));
         mobileInput.setText(flowStep.mobile);

         if (!TextUtils.isEmpty(flowStep.mobile) && flowStep.mobile.length() == mobileLength) {
            focusAndShowKeyboard(passwordInput);
         } else {
            mobileInput.setSelection(!TextUtils.isEmpty(flowStep.mobile) ? flowStep.mobile.length() : 0);
            focusAndShowKeyboard(mobileInput);
         }

         LoginFormHelper.applyEmptyHintColor(mobileInput, getResources());
         LoginFormHelper.bindClearButton(mobileInput, clearMobileButton);
         LoginFormHelper.applyEmptyHintColor(passwordInput, getResources());
         LoginFormHelper.bindClearButton(passwordInput, clearPasswordButton);
         loginButton.setSelected(true);
         // On a valid form the field text is copied into flowStep.mobile before the request, so a
         // later captcha answer in onCaptchaAnswered resends for the same number; a failed
         // validation logs login_fail just like a server failure.
         loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               logger.log(MobileLoginFragment.this.getActivity(), "click_login");
               if(validator.validate()) {
                  hideKeyboard(mobileInput);
                  flowStep.mobile = mobileInput.getText().toString();
                  showLoading();
                  requestClient.login(messageHandler, flowStep.mobile
                          , passwordInput.getText().toString(), null);
               } else {
                  logger.log(MobileLoginFragment.this.getActivity(), "login_fail");
               }
            }
         });
         // Sets forgetClicked so the next onResume logs the return event, and passes the current
         // field text, not the flow step value, as the recovery screen's mobile.
         forgetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               forgetClicked = true;
               logger.log(MobileLoginFragment.this.getActivity(), "click_forget_psw");
               hideKeyboard(mobileInput);
               switchFragment(RouteBuilder.of(LoginFormHelper.FindPasswordInputFragment.class)
                       .put("mobile", mobileInput.getText().toString()).build());
            }
         });
         registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               registerClicked = true;
               logger.log(MobileLoginFragment.this.getActivity(), "click_register");
               hideKeyboard(mobileInput);
               switchFragment(RouteBuilder.of(RegisterMobileFragment.class)
                       .put("mobile", mobileInput.getText().toString()).build());
            }
         });
         // One-tap login needs a SIM card; without one a toast is shown and the screen stays,
         // otherwise it switches while marking the register FlowStep as returning.
         directLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               logger.log(MobileLoginFragment.this.getActivity(), "click_quick_login2");
               if (!AppUtil.hasSimCard(MobileLoginFragment.this.getActivity())) {
                  ToastUtils.showToast(MobileLoginFragment.this.getActivity(),
                          ResourceFinder.getInstance().getIdentifier(
                                  "string", "sim_not_plugined"));
               } else {
                  switchFragmentWithStep(RouteBuilder.of(OneKeyLoginFragment.class).build(), getRegisterStep());
               }
            }
         });
      }

      /**
       * Each flag is set by a click and cleared on the next resume, so the matching return event
       * is logged once per trip away and back.
       */
      public void onResume() {
         super.onResume();
         if (forgetClicked) {
            forgetClicked = false;
            logger.log(this.getActivity(), "forget_psw_back1");
         }
         if (registerClicked) {
            registerClicked = false;
            logger.log(this.getActivity(), "register_back1");
         }

      }

      protected void onThemeApplied() {

      }

      /**
       * Repeats the login with the captcha answer, using the mobile saved at click time and the
       * password currently in the field.
       */
      protected void onCaptchaAnswered(String captcha, int internalScenario) {
         requestClient.login(messageHandler, flowStep.mobile, passwordInput.getText().toString(), captcha);
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return getLoginStep();
      }

      /**
       * Handles LoginResponse before the base: success finishes, a failure with a server message
       * shows its own dialog and returns; any other message, and a failure without a message, goes
       * to the base for captcha and error handling.
       */
      public void onMessage(Message msg) {
         if(!this.isValidResponse(msg)) {
            return;
         }

         this.hideLoading();
         if(msg.obj instanceof LoginRequestClient.LoginResponse){
            if(msg.what == 10) {
               logger.log(MobileLoginFragment.this.getActivity(), "login_success");
               // Stores the mobile from the response rather than the field, so the server's value
               // becomes the last login mobile.
               LoginAppData.getLoginInstance().setLastLoginMobile(((LoginRequestClient.LoginResponse) msg.obj).mobile);
               Intent data = new Intent();
               LoginResponse userData = ((LoginRequestClient.LoginResponse)msg.obj).data;
               SessionManager.getInstance().applyStateMessage(Message.obtain(this.messageHandler, 1001, userData));
               data.putExtra("access_token", userData == null ? "" : userData.accessToken);
               data.putExtra("uid", userData == null ? "" : userData.userId);
               MobileActivity activity = (MobileActivity)this.getActivity();
               activity.setResult(Activity.RESULT_OK, data);
               activity.finish();
               return;
            } else {
               logger.log(MobileLoginFragment.this.getActivity(), "login_fail");
               // When the server supplies a message, this path returns without reaching the base,
               // so the base's captcha handling is skipped for that response.
               if(!StringUtils.isEmpty(((LoginRequestClient.LoginResponse) msg.obj).errorMessage)) {
                  AlertDialog.Builder builder = SdkAppData.getInstance().createAlertDialogBuilder(this.getActivity());
                  builder.setMessage(((LoginRequestClient.LoginResponse) msg.obj).errorMessage);
                  builder.setPositiveButton(ResourceFinder.getInstance().getIdentifier(
                          "string", "label_ok"), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        switchFragment(RouteBuilder.of(LoginFormHelper.FindPasswordInputFragment.class)
                                .put("mobile", mobileInput.getText().toString()).build());
                     }
                  });
                  builder.setNegativeButton(ResourceFinder.getInstance().getIdentifier(
                          "string", "label_cancel"), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                        MobileActivity mobileActivity = (MobileActivity)MobileLoginFragment.this.getActivity();
                        mobileActivity.setResult(Activity.RESULT_OK);
                        mobileActivity.finish();
                     }
                  });
                  builder.show();
                  return;
               }
            }
         }
         super.onMessage(msg);
      }
   }

   /**
    * Starts one-tap login: quickLogin asks the server for an SMS key, and a successful reply with
    * a non-empty key moves to SmsWaitFragment with the key, gateway number and polling limits as
    * arguments. The other button switches to password login.
    */
   public static class OneKeyLoginFragment extends LoginFormHelper.BaseLoginFragment {
      public OneKeyLoginFragment() {
      }

      private TextView oneKeyButton;
      private TextView normalLoginButton;

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier(
                 "layout", "mobile_onekey_login_fragment"), container, false);
         this.oneKeyButton = contentView.findViewById(ResourceFinder
                 .getInstance().getIdentifier("id", "one_key_login"));
         this.normalLoginButton = contentView.findViewById(ResourceFinder.getInstance()
                 .getIdentifier("id", "to_normal"));
         return contentView;
      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         this.titleView.setText(SdkConfig.getStringId("login_frag_title"));
         this.logger.log(this.getActivity(), "show_quick_login");
         this.oneKeyButton.setSelected(true);
         this.oneKeyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               OneKeyLoginFragment.this.logger.log(OneKeyLoginFragment.this.getActivity(), "click_quick_login");
               OneKeyLoginFragment.this.showLoading();
               OneKeyLoginFragment.this.requestClient.quickLogin(OneKeyLoginFragment.this.messageHandler);
            }
         });
         this.normalLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               OneKeyLoginFragment.this.logger.log(OneKeyLoginFragment.this.getActivity(), "change_login");
               OneKeyLoginFragment.this.hideLoading();
               // Switches to password login while marking the register FlowStep as returning; the
               // loading dialog is hidden first in case a quickLogin request is still showing it.
               OneKeyLoginFragment.this.switchFragmentWithStep(RouteBuilder.of(LoginFormHelper.MobileLoginFragment.class)
                  .build(), OneKeyLoginFragment.this.getRegisterStep());
            }
         });
      }

      protected void onThemeApplied() {

      }

      protected void onCaptchaAnswered(String answer, int internalScenario) {
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return this.getLoginStep();
      }

      /**
       * A failure or an empty sms key leaves this screen in place; every valid response,
       * successful or not, is also passed to the base afterwards.
       */
      public void onMessage(Message msg) {
         if(!this.isValidResponse(msg)) {
            return;
         }

         this.hideLoading();
         if(msg.obj instanceof LoginRequestClient.OneKeyResponse) {
            String smsKey = ((LoginRequestClient.OneKeyResponse)msg.obj).smsKey;
            int queryInterval = ((LoginRequestClient.OneKeyResponse)msg.obj).queryIntervalSeconds;
            int maxQueryTime = ((LoginRequestClient.OneKeyResponse)msg.obj).maxQueryTimeSeconds;
            String gateway = ((LoginRequestClient.OneKeyResponse)msg.obj).gatewayCode;
            if(msg.what == 10 && !StringUtils.isEmpty(smsKey)) {
               // The argument keys here must match the ones SmsWaitFragment reads, including
               // "qury_interval" as spelled; a mismatch silently falls back to that fragment's
               // defaults.
               this.switchFragment(RouteBuilder.of(LoginFormHelper.SmsWaitFragment.class)
                       .put("sms_key", smsKey).put("qury_interval", queryInterval)
                       .put("max_query_time", maxQueryTime).put("gateway_code", gateway).build());
            }
         }
         super.onMessage(msg);
      }
   }

   /**
    * Sends the server-supplied key by SMS to the gateway number, then polls querySms on a Timer
    * until a successful QuickLoginResponse arrives. Message 8001 marks failure; it comes from
    * either broadcast receiver when the send or delivery result is not RESULT_OK, or from the poll
    * task after maxQueryTimeSeconds polls. onStart sends and schedules, onStop unregisters and
    * cancels, and failure resets the flow and returns to password login.
    */
   public static class SmsWaitFragment extends LoginFormHelper.BaseLoginFragment {
      public SmsWaitFragment() {
      }

      private String smsKey;
      private String gatewayCode = "";
      /**
       * Defaults used when arguments are missing: first poll after 10 seconds, then every 5
       * seconds, up to 12 polls; the 12th poll therefore runs 10 + 11 × 5 = 65 seconds after
       * onStart.
       */
      private int sendDelaySeconds = 10;
      private int queryIntervalSeconds = 5;
      private int maxQueryTimeSeconds = 12;
      /**
       * Counts polls run by the current fragment; it is not reset by restarts, so polls before and
       * after an onStop share one budget.
       */
      private int queryCount = 0;
      private Timer queryTimer = new Timer();
      private TimerTask queryTask;
      private TextView waitText;
      private BroadcastReceiver sentReceiver;
      private BroadcastReceiver deliveredReceiver;
      private boolean smsSent = false;
      /**
       * Lets only the first failing SMS broadcast post 8001; the second receiver then stays
       * silent.
       */
      private boolean receiverActive = true;

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier(
                 "layout", "mobile_wait_fragment"), container, false);
         this.waitText = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "title_desc"));
         return contentView;
      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         Bundle args = this.getArguments();
         if (args != null) {
            this.smsKey = args.getString("sms_key");
            this.gatewayCode = args.getString("gateway_code");
            // A missing gateway_code is normalized to an empty string; sendSms then refuses to
            // send and onStart reports failure.
            if (StringUtils.isEmpty(this.gatewayCode)) {
               this.gatewayCode = "";
            }

            // send_delay is read here but OneKeyLoginFragment does not supply it, so that path
            // always uses the 10-second default.
            this.sendDelaySeconds = args.getInt("send_delay", 10);
            this.queryIntervalSeconds = args.getInt("qury_interval", 5);
            this.maxQueryTimeSeconds = args.getInt("max_query_time", 12);
         }

         // Both receivers treat any result other than RESULT_OK as failure, for the send step and
         // the delivery step respectively.
         this.sentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
               if(getResultCode() != Activity.RESULT_OK && receiverActive) {
                  receiverActive = false;
                  messageHandler.obtainMessage(8001).sendToTarget();
               }

            }
         };
         this.deliveredReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
               if(getResultCode() != Activity.RESULT_OK && receiverActive) {
                  receiverActive = false;
                  messageHandler.obtainMessage(8001).sendToTarget();
               }

            }
         };
         // Runs on the Timer's thread: each run counts and polls, and the run whose count equals
         // maxQueryTimeSeconds also posts 8001; because the count keeps rising, that message is
         // posted once, and onQuickLoginFailed then cancels the timer.
         this.queryTask = new TimerTask() {
            public void run() {
               ++queryCount;
               requestClient.querySms(messageHandler, smsKey);
               if(queryCount == maxQueryTimeSeconds) {
                  messageHandler.obtainMessage(8001).sendToTarget();
               }

            }
         };
      }

      /**
       * Abandons one-tap login: logs, shows the send-failure toast, cancels polling, resets the
       * activity's flow and opens MobileLoginFragment with bundle_title set to the same failure
       * text, which that screen uses as its title.
       */
      private void onQuickLoginFailed() {
         this.logger.log(this.getActivity(), "quick_login_fail");
         ToastUtils.showToast(this.getActivity(), ResourceFinder.getInstance()
                 .getIdentifier("string", "sim_logout_fail_send_sms_fail"));
         this.queryTimer.cancel();
         MobileActivity mobileActivity = (MobileActivity)this.getActivity();
         mobileActivity.resetFlow();
         this.switchFragment(RouteBuilder.of(LoginFormHelper.MobileLoginFragment.class)
                 .put("bundle_title", this.getString(ResourceFinder.getInstance()
                         .getIdentifier("string", "sim_logout_fail_send_sms_fail"))).build());
      }

      /**
       * Returns false without registering anything when either the gateway or the key is empty.
       * Otherwise it registers both receivers on every call, including restarts, and only a send
       * that throws unregisters them again and returns false.
       */
      private boolean sendSms(String gatewayCode, String smsKey) {
         if(!StringUtils.isEmpty(gatewayCode) && !StringUtils.isEmpty(smsKey)) {
            String SENT = "SENT_SMS_ACTION";
            String DELIVERED = "DELIVERED_SMS_ACTION";
            // Both PendingIntents use request code 0 and the fixed actions below, so the
            // broadcasts they fire match the IntentFilters registered just after.
            PendingIntent sentPI = PendingIntent.getBroadcast(this.getActivity(),
                    0, new Intent(SENT), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(this.getActivity(),
                    0, new Intent(DELIVERED), 0);
            this.getActivity().registerReceiver(this.sentReceiver, new IntentFilter(SENT));
            this.getActivity().registerReceiver(this.deliveredReceiver,
                    new IntentFilter(DELIVERED));
            if (smsSent) {
               // back from onStop: the key went out before, only the receivers start again
               return true;
            }
            SmsManager smsManager = SmsManager.getDefault();

            try {
               // The key is the whole message body and the gateway is the destination; the two
               // PendingIntents report send and delivery results to the receivers above.
               smsManager.sendTextMessage(gatewayCode, null, smsKey, sentPI, deliveredPI);
            } catch (Exception e) {
               this.getActivity().unregisterReceiver(this.sentReceiver);
               this.getActivity().unregisterReceiver(this.deliveredReceiver);
               return false;
            }
            smsSent = true;
            return true;
         } else {
            return false;
         }
      }

      public void onResume() {
         super.onResume();
      }

      /**
       * restarting is captured before sendSms, because sendSms sets smsSent on a first successful
       * send; any scheduling error or refused send ends in onQuickLoginFailed.
       */
      public void onStart() {
         super.onStart();
         boolean restarting = smsSent;
         if (sendSms(gatewayCode, smsKey)) {
            try {
               if (restarting) {
                  // onStop cancelled the timer, and a cancelled timer takes no more tasks
                  queryTimer = new Timer();
               }
               // a task is scheduled once only, so each start polls in a task of its own
               queryTimer.schedule(new TimerTask() {
                  public void run() {
                     queryTask.run();
                  }
               }, sendDelaySeconds * 1000, queryIntervalSeconds * 1000);
            } catch (Exception e) {
               onQuickLoginFailed();
            }
         } else {
            onQuickLoginFailed();
         }

      }

      /**
       * Unregisters only when smsSent is true, matching sendSms, which leaves the receivers
       * registered only after a successful send or a restart; polling stops in every case.
       */
      public void onStop() {
         super.onStop();
         if (smsSent) {
            this.getActivity().unregisterReceiver(this.sentReceiver);
            this.getActivity().unregisterReceiver(this.deliveredReceiver);
         }

         queryTimer.cancel();
      }

      protected void onThemeApplied() {
      }

      protected void onCaptchaAnswered(String captcha, int internalScenario) {
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return null;
      }

      /**
       * Checks msg.what before anything else because 8001 carries no response object. Success
       * logs, stops polling, hands userData to SessionManager, stores a last login name and
       * finishes with token and uid. A QuickLoginResponse failure with errorCode 1017 is dropped
       * here; every other message goes to the base.
       */
      public void onMessage(Message msg) {
         if(msg.what == 8001) {
            this.onQuickLoginFailed();
         } else if (msg.what == 10 && msg.obj instanceof LoginRequestClient.QuickLoginResponse) {
            this.logger.log(getActivity(), "quick_login_success");
            this.queryTimer.cancel();
            LoginResponse userData = ((LoginRequestClient.QuickLoginResponse) msg.obj).userData;
            SessionManager.getInstance().applyStateMessage(Message.obtain(this.messageHandler, 1001, userData));
            try {
               // Prefers the account's mobile and falls back to its user name when mobile is
               // empty; a missing userNameInfo skips storing, and any exception is only printed so
               // the finish below still runs.
               if(((LoginRequestClient.QuickLoginResponse)msg.obj).userData
                       != null && ((LoginRequestClient.QuickLoginResponse)msg.obj).userData.userNameInfo != null) {
                  if(!StringUtils.isEmpty(((LoginRequestClient.QuickLoginResponse)msg.obj)
                          .userData.userNameInfo.mobile)) {
                     LoginAppData.getLoginInstance().setLastLoginMobile(((LoginRequestClient.QuickLoginResponse)msg.obj)
                             .userData.userNameInfo.mobile);
                  } else {
                     LoginAppData.getLoginInstance().setLastLoginMobile(((LoginRequestClient.QuickLoginResponse)msg.obj)
                             .userData.userNameInfo.userName);
                  }
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }

            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            Intent data = new Intent();
            data.putExtra("access_token", userData == null ? "" : userData.accessToken);
            data.putExtra("uid", userData == null ? "" : userData.userId);
            mobileActivity.setResult(Activity.RESULT_OK, data);
            mobileActivity.finish();
         } else if(!(msg.obj instanceof LoginRequestClient.QuickLoginResponse) ||
                 ((LoginRequestClient.QuickLoginResponse)msg.obj).errorCode != 1017) {
            super.onMessage(msg);
         }
      }
   }

   /**
    * Completes registration with the code and a new password for the register FlowStep's mobile.
    * Codes use scenario 2 and success hands userData to SessionManager and returns access_token
    * and uid. An activity result with request code 12 instead stores the mobile and finishes with
    * extra flow_type 1.
    */
   public static class RegisterCodeFragment extends LoginFormHelper.CodePasswordBaseFragment {

      public RegisterCodeFragment() {

      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // Runs after the base onActivityCreated, so this title replaces the base's find_password
         // default.
         if(this.titleView != null) {
            this.titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "register_by_mobile_title"));
         }

      }

      protected void onThemeApplied() {
         super.onThemeApplied();
      }

      /**
       * Request code 12 finishes the flow with RESULT_OK no matter what resultCode says.
       */
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         if(requestCode == 12) {
            LoginAppData.getLoginInstance().setLastLoginMobile(this.flowStep.mobile);
            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            Intent intent = new Intent();
            intent.putExtra("flow_type", 1);
            mobileActivity.setResult(Activity.RESULT_OK, intent);
            mobileActivity.finish();
         }

      }

      protected MobileActivity.FlowStep getFlowStep() {
         return this.getRegisterStep();
      }

      /**
       * The retry event is logged on every send, including ones triggered by a captcha answer.
       */
      protected void sendVerificationCode(String verificationCode) {
         this.logger.log(this.getActivity(), "register_authcode_retry");
         this.requestClient.sendCode(this.messageHandler, this.flowStep.mobile, verificationCode, 2);
      }

      protected void submitCodeAndPassword(String code, String password, String captcha) {
         this.requestClient.register(this.messageHandler, this.flowStep.mobile, code, password, captcha);
      }

      protected void handleResponse(LoginRequestClient.BaseResponse response) {
         if(response instanceof LoginRequestClient.RegisterResponse) {
            LoginResponse userData = ((LoginRequestClient.RegisterResponse)response).userData;
            SessionManager.getInstance().applyStateMessage(
                    Message.obtain(this.messageHandler, 1001, userData));
            MobileActivity mobileActivity = (MobileActivity)this.getActivity();
            Intent data = new Intent();
            data.putExtra("access_token", userData == null ? "" : userData.accessToken);
            data.putExtra("uid", userData == null ? "" : userData.userId);
            mobileActivity.setResult(Activity.RESULT_OK, data);
            mobileActivity.finish();
         }

      }

      /**
       * Mirrors the validator's code and password rules only to pick the register events to log;
       * one click can log both events.
       */
      protected void onInvalidInput() {
         if(StringUtils.isEmpty(this.codeInput.getText().toString())) {
            this.logger.log(this.getActivity(), "register_authcode_error");
         }

         if(StringUtils.isEmpty(this.passwordInput.getText().toString()) ||
                 this.passwordInput.getText().toString().length() < this.getActivity()
                         .getResources().getInteger(
                         ResourceFinder.getInstance().getIdentifier("integer", "reset_password_min_length")) ||
                 this.passwordInput.getText().toString().length() > this.getActivity()
                         .getResources().getInteger(ResourceFinder.getInstance().getIdentifier(
                         "integer", "reset_password_max_length")) ||
                 StringUtils.containsChinese(this.passwordInput.getText().toString())) {
            this.logger.log(this.getActivity(), "register_psw_error");
         }

      }

      /**
       * Logs the outcome and always defers, so captcha handling and success still run; errorCode
       * 1202 on a failed registration is logged under the code-error event.
       */
      public void onMessage(Message msg) {
         if(!this.isValidResponse(msg)) {
            return;
         }

         if(msg.obj instanceof LoginRequestClient.RegisterResponse) {
            if(msg.what == 10) {
               this.logger.log(this.getActivity(), "register_register");
            } else if(((LoginRequestClient.RegisterResponse)msg.obj).errorCode == 1202) {
               this.logger.log(this.getActivity(), "register_authcode_error");
            }
         }

         super.onMessage(msg);
      }
   }

   /**
    * First step of registration: mobile entry with the agreement shown, send-code type 1, then
    * RegisterCodeFragment on the register FlowStep. A failed send with errorCode 1001 offers to
    * move to password login with the entered number.
    */
   public static class RegisterMobileFragment extends LoginFormHelper.MobileInputBaseFragment {
      public RegisterMobileFragment() {
      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         this.titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "register_by_mobile_title"));
         this.userAgreementLayout.setVisibility(View.VISIBLE);
         // The title bar's right button is optional in the layout; when present it becomes a
         // shortcut to password login carrying the current field text.
         if(this.rightTextButton != null) {
            this.rightTextButton.setText(ResourceFinder.getInstance().getIdentifier("string", "btn_login"));
            this.rightTextButton.setVisibility(View.VISIBLE);
            this.rightTextButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  hideKeyboard(mobileInput);
                  switchFragmentWithStep(RouteBuilder.of(MobileLoginFragment.class)
                          .put("mobile", RegisterMobileFragment.this.mobileInput.getText()
                                  .toString()).build(), getLoginStep());
               }
            });
         }

      }

      protected int getSendCodeType() {
         return 1;
      }

      protected MobileActivity.FlowStep getFlowStep() {
         return this.getRegisterStep();
      }

      protected Fragment createNextFragment() {
         return new RegisterCodeFragment();
      }

      protected void onInvalidMobile() {
         this.logger.log(this.getActivity(), "register_tel_error");
      }

      /**
       * Checks view readiness and a response object first, so the cast to BaseResponse below
       * cannot fail on other message types.
       */
      public void onMessage(Message msg) {
         if (!this.isViewReady()){
            return;
         }

         if (!this.isValidResponse(msg)) {
            return;
         }

         this.hideLoading();
         if(msg.obj instanceof LoginRequestClient.SendCodeResponse && msg.what == 10) {
            this.logger.log(this.getActivity(), "register_tel_next");
         }

         LoginRequestClient.BaseResponse response = (LoginRequestClient.BaseResponse)msg.obj;
         // errorCode 1001 on a failed message gets a dialog instead of the base handling, so no
         // captcha prompt or base error processing happens for it.
         if(msg.what == 11 && response.errorCode == 1001) {
            this.logger.log(this.getActivity(), "register_tel_exist");
            AlertDialog.Builder builder = SdkAppData.getInstance().createAlertDialogBuilder(this.getActivity());
            builder.setMessage(this.getString(ResourceFinder.getInstance().getIdentifier(
                    "string", "mobile_registered"), ((LoginRequestClient.SendCodeResponse)response).mobile));
            builder.setPositiveButton(ResourceFinder.getInstance().getIdentifier(
                    "string", "goto_login"), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // pendingMobile is set as well as the "mobile" argument, so
                  // MobileLoginFragment's onViewStateRestored moves this number into the login
                  // step.
                  getLoginStep().pendingMobile = flowStep.mobile;
                  switchFragmentWithStep(RouteBuilder.of(MobileLoginFragment.class)
                          .put("mobile", flowStep.mobile).build(), getLoginStep());
               }
            });
            builder.setNegativeButton(ResourceFinder.getInstance().getIdentifier(
                    "string", "label_cancel"), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
               }
            });
            builder.show();
         } else {
            super.onMessage(msg);
         }
      }
   }

   /**
    * Shared screen for code plus new password. Subclasses supply sending, submitting, success
    * handling and the invalid-input hook, while this class owns the views, validation, countdown
    * and message routing. It uses the reset FlowStep unless a subclass overrides getFlowStep, as
    * RegisterCodeFragment does.
    */
   private static abstract class CodePasswordBaseFragment extends BaseLoginFragment {

      protected EditText codeInput;
      private ImageView clearCodeButton;
      private View codeFrame;
      protected EditText passwordInput;
      private ImageView clearPasswordButton;
      private View passwordFrame;
      protected TextView nextButton;
      private TextView resendButton;
      private ScrollView scrollView;
      private CodeCountdown countdown;
      private FormValidator validator;

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier(
                 "layout", "mobile_code_password_fragment"), container, false);
         this.nextButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "next_btn"));
         this.codeInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "code_input"));
         this.clearCodeButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "clear_code"));
         this.codeFrame = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "code_frame"));
         this.passwordInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "password_input"));
         this.clearPasswordButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "clear_password"));
         this.passwordFrame = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "password_frame"));
         this.resendButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "resend_btn"));
         this.scrollView = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "scroll_view"));
         return contentView;
      }

      protected abstract void sendVerificationCode(String captcha);

      protected abstract void submitCodeAndPassword(String code, String password, String captcha);

      protected abstract void handleResponse(LoginRequestClient.BaseResponse response);

      // Called when the entered code or password fails validation.
      protected abstract void onInvalidInput();

      /**
       * Focuses the code field, binds clear buttons and the scroll helper, builds validation, sets
       * default title and button texts, then wires the countdown and both buttons; subclasses
       * calling super first can replace the texts afterwards.
       */
      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         this.focusAndShowKeyboard(this.codeInput);
         LoginFormHelper.bindClearButton(this.codeInput, this.clearCodeButton);
         LoginFormHelper.bindClearButton(this.passwordInput, this.clearPasswordButton);

         // Chained after bindClearButton, so on password focus the scroll runs first and the
         // clear-button update second; the large y offset scrolls to the bottom of the form,
         // because ScrollView caps it at the furthest position.
         LoginFormHelper.chainFocusListener(passwordInput, new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
               try {
                  if (v == passwordInput && hasFocus) {
                     if (scrollView != null) {
                        scrollView.smoothScrollTo(0, 10000);
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         });

         // Rules checked on next: code non-empty, password non-empty, passes the text check, and
         // within the reset_password_max_length and reset_password_min_length resources.
         this.validator = FormValidator.of(this.getActivity())
                 .requireNonEmpty(this.codeInput, ResourceFinder.getInstance().getIdentifier("string", "error_code_empty"))
                 .requireNonEmpty(this.passwordInput, ResourceFinder.getInstance().getIdentifier("string", "error_password_empty"))
                 .requireValidText(this.passwordInput, ResourceFinder.getInstance().getIdentifier("string", "error_password_chinese"))
                 .requireMaxLength(this.passwordInput, this.getActivity().getResources().getInteger(ResourceFinder.getInstance()
                         .getIdentifier("integer", "reset_password_max_length")),
                         ResourceFinder.getInstance().getIdentifier("string", "password_error_hint"))
                 .requireMinLength(this.passwordInput, this.getActivity().getResources()
                         .getInteger(ResourceFinder.getInstance().getIdentifier(
                                 "integer", "reset_password_min_length")),
                         ResourceFinder.getInstance().getIdentifier("string", "password_error_hint"));
         this.titleView.setText(ResourceFinder.getInstance().getIdentifier("string", "find_password"));
         this.nextButton.setText(ResourceFinder.getInstance().getIdentifier("string", "btn_login"));
         // Seeded from the flow step that the previous mobile-entry screen updated after sending,
         // so the resend label continues that step's countdown.
         this.countdown = new CodeCountdown(this.flowStep.sentTime,
                 this.flowStep.countdownSeconds, new CodeCountdown.CountdownListener() {
            public void onTick(long remainingSeconds) {
               if (remainingSeconds > 0L) {
                  CodePasswordBaseFragment.this.resendButton.setText(
                          CodePasswordBaseFragment.this.getString(ResourceFinder
                          .getInstance().getIdentifier("string", "resend_info_time"), remainingSeconds));
                  CodePasswordBaseFragment.this.resendButton.setEnabled(false);
               } else {
                  CodePasswordBaseFragment.this.resendButton.setText(ResourceFinder
                          .getInstance().getIdentifier("string", "resend_info"));
                  CodePasswordBaseFragment.this.resendButton.setEnabled(true);
               }

            }
         });
         // Disables resend until a reply or the countdown re-enables it; unlike
         // SetPasswordFragment, no loading dialog is shown for a resend.
         this.resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               CodePasswordBaseFragment.this.resendButton.setEnabled(false);
               CodePasswordBaseFragment.this.sendVerificationCode(null);
            }
         });
         // Valid input submits with a null captcha; invalid input calls onInvalidInput so
         // subclasses can log which rule failed.
         this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(CodePasswordBaseFragment.this.validator.validate()) {
                  CodePasswordBaseFragment.this.hideKeyboard(CodePasswordBaseFragment.this.passwordInput);
                  CodePasswordBaseFragment.this.showLoading();
                  CodePasswordBaseFragment.this.submitCodeAndPassword(CodePasswordBaseFragment.this.codeInput.getText().toString()
                          , CodePasswordBaseFragment.this.passwordInput.getText().toString(), null);
               } else {
                  CodePasswordBaseFragment.this.onInvalidInput();
               }

            }
         });
      }

      protected void onThemeApplied() {

      }

      /**
       * Scenarios 6 and 15 resubmit code and password with the captcha; every other scenario
       * resends the code with it.
       */
      protected void onCaptchaAnswered(String captcha, int internalScenario) {
         if (internalScenario != 6 && internalScenario != 15) {
            this.sendVerificationCode(captcha);
         } else {
            this.showLoading();
            this.submitCodeAndPassword(this.codeInput.getText().toString(),
                    this.passwordInput.getText().toString(), captcha);
         }

      }

      protected MobileActivity.FlowStep getFlowStep() {
         return this.getResetStep();
      }

      public void onResume() {
         super.onResume();
         if (this.countdown != null) {
            this.countdown.start();
         }

      }

      public void onPause() {
         super.onPause();
         if (this.countdown != null) {
            this.countdown.stop();
         }

      }

      /**
       * A successful SendCodeResponse closes any captcha and restarts the countdown from now with
       * the returned duration; any other non-captcha success goes to handleResponse; failures and
       * captcha refreshes go to the base.
       */
      public void onMessage(Message msg) {
         if (!this.isViewReady()){
            return;
         }

         if (this.getActivity() == null) {
            return;
         }

         this.hideLoading();
         if (msg.what == 10) {
            if (msg.obj instanceof LoginRequestClient.SendCodeResponse) {
               this.dismissCaptcha();
               this.flowStep.countdownSeconds = ((LoginRequestClient.SendCodeResponse)msg.obj).countdownSeconds;
               this.flowStep.sentTime = System.currentTimeMillis();
               this.countdown.update(this.flowStep.sentTime, this.flowStep.countdownSeconds);
               return;
            }

            if (msg.obj instanceof LoginRequestClient.BaseResponse&&!(msg.obj instanceof LoginRequestClient.CaptchaResponse)) {
               this.handleResponse((LoginRequestClient.BaseResponse)msg.obj);
               return;
            }
         }

         super.onMessage(msg);
      }
   }

   /**
    * Shared single-field screen: one input, a resend button with countdown and a submit button.
    * The input text goes to submitCredentials with a null captcha, and validation only requires
    * non-empty text that passes the text check, with no length rule.
    */
   private static abstract class PasswordBaseFragment extends BaseLoginFragment {
      private EditText passwordInput;
      private ImageView clearPasswordButton;
      private View passwordFrame;
      protected TextView submitButton;
      private TextView resendButton;
      protected TextView titleDesc;
      private CodeCountdown countdown;
      private FormValidator validator;

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier("layout",
                 "mobile_password_fragment"), container, false);
         this.submitButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "register_btn"));
         this.passwordInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "password_input"));
         this.clearPasswordButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "clear_password"));
         this.resendButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "resend_btn"));
         this.passwordFrame = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "password_frame"));
         this.titleDesc = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "title_desc"));
         return contentView;
      }

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // Default title, set after the base's setup; subclasses calling super first can replace
         // it.
         titleView.setText(SdkConfig.getStringId("login_frag_title"));
         LoginFormHelper.bindClearButton(this.passwordInput, this.clearPasswordButton);
         this.focusAndShowKeyboard(this.passwordInput);
         this.validator = FormValidator.of(this.getActivity())
                 .requireNonEmpty(this.passwordInput, ResourceFinder.getInstance().getIdentifier("string", "error_password_empty"))
                 .requireValidText(this.passwordInput, ResourceFinder.getInstance().getIdentifier("string", "error_password_chinese"));
         this.countdown = new CodeCountdown(this.flowStep.sentTime, this.flowStep.countdownSeconds,
                 new CodeCountdown.CountdownListener() {
            public void onTick(long remainingSeconds) {
               if (remainingSeconds > 0L) {
                  PasswordBaseFragment.this.resendButton.setText(PasswordBaseFragment.this.getString(ResourceFinder
                          .getInstance().getIdentifier("string", "resend_info_time"), remainingSeconds));
                  PasswordBaseFragment.this.resendButton.setEnabled(false);
               } else {
                  PasswordBaseFragment.this.resendButton.setText(ResourceFinder.getInstance()
                          .getIdentifier("string", "resend_info"));
                  PasswordBaseFragment.this.resendButton.setEnabled(true);
               }

            }
         });
         this.resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               PasswordBaseFragment.this.resendButton.setEnabled(false);
               PasswordBaseFragment.this.sendVerificationCode(null);
            }
         });
         this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if(validator.validate()) {
                  hideKeyboard(passwordInput);
                  showLoading();
                  submitCredentials(passwordInput.getText().toString(), null);
               }

            }
         });
      }

      protected void onThemeApplied() {

      }

      protected abstract void sendVerificationCode(String captcha);

      protected abstract void submitCredentials(String password, String captcha);

      protected abstract void handleResponse(LoginRequestClient.BaseResponse response);

      /**
       * Scenarios 3 and 10 resubmit the field text with the captcha answer; every other scenario
       * resends the code with it.
       */
      protected void onCaptchaAnswered(String answer, int internalScenario) {
         if (internalScenario != 3 && internalScenario != 10) {
            this.sendVerificationCode(answer);
         } else {
            this.showLoading();
            this.submitCredentials(this.passwordInput.getText().toString(), answer);
         }

      }

      public void onResume() {
         super.onResume();
         if (this.countdown != null) {
            this.countdown.start();
         }

      }

      public void onPause() {
         super.onPause();
         if (this.countdown != null) {
            this.countdown.stop();
         }

      }

      /**
       * Same routing as CodePasswordBaseFragment: a send-code success restarts the countdown,
       * other non-captcha successes go to handleResponse, the rest go to the base.
       */
      public void onMessage(Message msg) {
         if (!this.isViewReady()){
            return;
         }

         if (this.getActivity() == null) {
            return;
         }

         this.hideLoading();
         if (msg.what == 10) {
            if (msg.obj instanceof LoginRequestClient.SendCodeResponse) {
               this.dismissCaptcha();
               this.flowStep.countdownSeconds = ((LoginRequestClient.SendCodeResponse)msg.obj).countdownSeconds;
               this.flowStep.sentTime = System.currentTimeMillis();
               this.countdown.update(this.flowStep.sentTime, this.flowStep.countdownSeconds);
               return;
            }

            if (msg.obj instanceof LoginRequestClient.BaseResponse&&!(msg.obj instanceof LoginRequestClient.CaptchaResponse)) {
               this.handleResponse((LoginRequestClient.BaseResponse)msg.obj);
               return;
            }
         }

         super.onMessage(msg);
      }
   }

   /**
    * Shared mobile-entry screen. Validation needs a non-empty number of exactly mobile_max_length
    * characters and a checked agreement box. A send that succeeds stores its countdown in the flow
    * step and opens createNextFragment; if a non-negative countdown already exists for the same
    * number, the next screen opens without sending again.
    */
   private static abstract class MobileInputBaseFragment extends BaseLoginFragment {
      protected EditText mobileInput;
      private ImageView clearMobileButton;
      private View mobileFrame;
      protected View userAgreementLayout;
      private CheckBox agreementCheckBox;
      private TextView agreementLink;
      protected TextView rightTextButton;
      private FormValidator validator;
      private TextView nextButton;
      private String mobile;
      /**
       * Set whenever this screen moves on to the next step, so the next onResume can log a return
       * event once.
       */
      protected boolean returningFromStep = false;

      public MobileInputBaseFragment() {
      }

      /**
       * Only the "mobile" argument is read; unlike the login screens, no fallback to the last
       * login mobile exists here.
       */
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Bundle args = this.getArguments();
         if (args != null) {
            this.mobile = args.getString("mobile");
         }

      }

      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View contentView = inflater.inflate(ResourceFinder.getInstance().getIdentifier(
                 "layout", "mobile_input_fragment"), container, false);
         this.rightTextButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "right_text"));
         this.mobileInput = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "mobile_input"));
         this.clearMobileButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "clear_mobile"));
         this.mobileFrame = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "mobile_frame"));
         this.nextButton = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "next_btn"));
         this.agreementCheckBox = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "user_agreement_cb"));
         this.agreementLink = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "user_agreement_link"));
         this.userAgreementLayout = contentView.findViewById(ResourceFinder.getInstance().getIdentifier("id", "user_agreement_layout"));
         return contentView;
      }

      /**
       * Logs the return event matching the send-code type (1 and 4 only) once after coming back
       * from the next step, then clears the flag.
       */
      public void onResume() {
         super.onResume();
         if (this.returningFromStep) {
            this.returningFromStep = false;
            switch (this.getSendCodeType()) {
               case 1:
                  this.logger.log(this.getActivity(), "register_back2");
                  break;
               case 4:
                  this.logger.log(this.getActivity(), "forget_psw_back2");
            }
         }

      }

      // Scenario type passed to the send-code request.
      protected abstract int getSendCodeType();

      protected abstract Fragment createNextFragment();

      protected abstract void onInvalidMobile();

      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // A "mobile" argument overrides whatever number the flow step held.
         if (this.mobile != null) {
            this.flowStep.mobile = mobile;
         }

         this.focusAndShowKeyboard(this.mobileInput);
         int mobileLength = this.getActivity().getResources().getInteger(ResourceFinder.getInstance()
                 .getIdentifier("integer", "mobile_max_length"));
         this.validator = FormValidator.of(getActivity()).requireNonEmpty(this.mobileInput,
                 ResourceFinder.getInstance().getIdentifier("string", "error_mobile_empty"))
                 .requireExactLength(this.mobileInput, mobileLength, ResourceFinder.getInstance()
                         .getIdentifier("string", "error_mobile_length"))
                 .requireChecked(this.agreementCheckBox, SdkConfig.getStringId("error_user_agreement_disagree"));
         // Filled before the text watcher below is added, so the next button's initial state is
         // set explicitly further down.
         this.mobileInput.setText(this.flowStep.mobile);
         if (!TextUtils.isEmpty(this.flowStep.mobile)) {
            this.mobileInput.setSelection(this.flowStep.mobile.length());
         }

         LoginFormHelper.applyEmptyHintColor(this.mobileInput, this.getResources());
         LoginFormHelper.bindClearButton(this.mobileInput, this.clearMobileButton);
         // An invalid form calls onInvalidMobile and sends nothing; a valid one hides the keyboard
         // and hands the entered text to sendVerificationCode.
         this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               if (!MobileInputBaseFragment.this.validator.validate()) {
                  MobileInputBaseFragment.this.onInvalidMobile();
               } else {
                  MobileInputBaseFragment.this.hideKeyboard(MobileInputBaseFragment.this.mobileInput);
                  MobileInputBaseFragment.this.sendVerificationCode(MobileInputBaseFragment.this.mobileInput.getText().toString());
               }

            }
         });
         this.agreementLink.setText(SdkConfig.getStringId("user_agreement"));
         this.agreementLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               Intent intent = new Intent(MobileInputBaseFragment.this.getActivity(), BrowserActivity.class);
               intent.setData(Uri.parse("http://web.login-portal.example/user_agreement/?hideAll=1"));
               intent.putExtra("use_anim", true);
               intent.putExtra("use_swipe", true);
               intent.putExtra("title", MobileInputBaseFragment.this.getString(SdkConfig.getStringId("user_agreement_title")));
               MobileInputBaseFragment.this.startActivity(intent);
               MobileInputBaseFragment.this.getActivity().overridePendingTransition(ResourceFinder
                       .getInstance().getIdentifier("anim", "slide_in_right")
                       , ResourceFinder.getInstance().getIdentifier("anim", "slide_out_left"));
            }
         });
         // Next is enabled only when the field holds text; the watcher below keeps that in step as
         // the user types.
         if (this.nextButton != null) {
            this.nextButton.setEnabled(this.mobileInput != null && !TextUtils
                    .isEmpty(this.mobileInput.getText().toString()));
            this.nextButton.setSelected(true);
         }

         if (this.mobileInput != null) {
            this.mobileInput.addTextChangedListener(new TextWatcher() {
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }

               public void onTextChanged(CharSequence s, int start, int before, int count) {
               }

               public void afterTextChanged(Editable s) {
                  if (nextButton != null) {
                     nextButton.setEnabled(LoginFormHelper.MobileInputBaseFragment.this.mobileInput != null && !TextUtils
                             .isEmpty(mobileInput.getText().toString()));
                  }

               }
            });
         }

      }

      protected void onThemeApplied() {

      }

      /**
       * Skips the request when the flow step already holds a non-negative countdown for the same
       * number, for example after coming back from the code screen. A different number replaces
       * flowStep.mobile before sending, so a captcha answer later resends for that number.
       */
      protected void sendVerificationCode(final String phone) {
         if (this.flowStep.countdownSeconds >= 0 && phone.equals(this.flowStep.mobile)) {
            this.returningFromStep = true;
            this.switchFragment(this.createNextFragment());
         } else {
            this.flowStep.mobile = phone;
            AlertDialog.Builder builder;
            // With debugEnabled set, a non-cancelable confirmation dialog runs first and the code
            // is requested only after the continue button.
            if (SdkAppData.debugEnabled) {
               builder = SdkAppData.getInstance().createAlertDialogBuilder(this.getActivity());
               builder.setMessage(ResourceFinder.getInstance().getIdentifier(
                       "string", "send_text_message_confirm"));
               builder.setCancelable(false);
               builder.setNegativeButton(ResourceFinder.getInstance().getIdentifier(
                       "string", "label_cancel"), null);
               builder.setPositiveButton(ResourceFinder.getInstance().getIdentifier(
                       "string", "label_continue"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     MobileInputBaseFragment.this.showLoading();
                     MobileInputBaseFragment.this.requestClient.sendCode(MobileInputBaseFragment.this.messageHandler,
                             phone, null, getSendCodeType());
                  }
               });
               builder.show();
            }
            else {
               this.showLoading();
               this.requestClient.sendCode(this.messageHandler, phone, null, this.getSendCodeType());
            }
         }

      }

      /**
       * Resends the code for the number stored in the flow step, with the captcha answer attached.
       */
      protected void onCaptchaAnswered(String answer, int internalScenario) {
         this.showLoading();
         this.requestClient.sendCode(this.messageHandler, this.flowStep.mobile, answer, this.getSendCodeType());
      }

      /**
       * Drops messages with no object or no activity, and any object that is not a BaseResponse. A
       * successful SendCodeResponse marks the return flag, closes the captcha, stores the
       * countdown and send time, then opens the next step; other responses go to the base.
       */
      public void onMessage(Message msg) {
         if (!this.isViewReady()){
            return;
         }

         if (msg.obj != null && this.getActivity() != null) {
            if (msg.obj instanceof LoginRequestClient.BaseResponse) {
               this.hideLoading();
               if (msg.what == 10 && msg.obj instanceof LoginRequestClient.SendCodeResponse) {
                  this.returningFromStep = true;
                  this.dismissCaptcha();
                  this.flowStep.countdownSeconds = ((LoginRequestClient.SendCodeResponse)msg
                          .obj).countdownSeconds;
                  this.flowStep.sentTime = System.currentTimeMillis();
                  this.switchFragment(this.createNextFragment());
               } else {
                  super.onMessage(msg);
               }

               return;
            }
         } else {
            return;
         }
      }
   }

   /**
    * Dialog showing a Base64 image captcha with an input field. Submit hands the text and scenario
    * to the callback, change asks the callback for a new image, and cancel dismisses. The callback
    * lives only in a field, so a recreated instance has none and submit then just dismisses.
    */
   public static class CaptchaDialogFragment extends DialogFragment {
      public CaptchaDialogFragment() {
      }

      private int scenario;
      private String captchaData;
      private EditText captchaInput;
      private ImageView captchaImage;
      private View cancelButton;
      private View changeButton;
      private View submitButton;
      private LoginFormHelper.CaptchaDialogFragment.CaptchaCallback callback;

      /**
       * Keeps the captcha data and scenario in arguments so onCreate can read them back after
       * recreation; the callback is set directly on the instance.
       */
      public static LoginFormHelper.CaptchaDialogFragment newInstance(String captchaData, int scenario,
                                                                      LoginFormHelper.CaptchaDialogFragment.CaptchaCallback callback) {
         LoginFormHelper.CaptchaDialogFragment fragment = new LoginFormHelper.CaptchaDialogFragment();
         Bundle bundle = new Bundle();
         bundle.putString("captcha_data", captchaData);
         bundle.putInt("captcha_scenario", scenario);
         fragment.setArguments(bundle);
         fragment.setCallback(callback);
         return fragment;
      }

      /**
       * Assumes arguments exist, which newInstance guarantees.
       */
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Bundle bundle = this.getArguments();
         this.captchaData = bundle.getString("captcha_data");
         this.scenario = bundle.getInt("captcha_scenario");
      }

      public void setCallback(LoginFormHelper.CaptchaDialogFragment.CaptchaCallback callback) {
         this.callback = callback;
      }

      public void showCaptcha(String captchaData, String captchaHint) {
         this.showCaptchaForScenario(captchaData, captchaHint, this.scenario);
      }

      /**
       * Stores the new data and scenario, then redraws if the view exists; before onCreateDialog
       * only the fields change. The image is scaled to the capture_image_width dimension, keeping
       * aspect: a 200×80 bitmap at 300 px wide gets height 300 × 80 / 200 = 120. A zero-sized or
       * undecodable image sets height 0 instead.
       */
      public void showCaptchaForScenario(String captchaData, String captchaHint, int scenario) {
         this.scenario = scenario;
         this.captchaData = captchaData;
         if (this.captchaImage != null) {
            ViewGroup.LayoutParams params = this.captchaImage.getLayoutParams();
            Bitmap bitmap;

            try {
               byte[] bytes = Base64.decode(this.captchaData, 1);
               bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
               this.captchaImage.setImageBitmap(bitmap);
               if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                  params.height = 0;
                  return;
               }

               params.width = this.getResources().getDimensionPixelSize(ResourceFinder
                       .getInstance().getIdentifier("dimen", "capture_image_width"));
               params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
            } catch (Exception e) {
               e.printStackTrace();
               params.height = 0;
            }
         }

      }

      /**
       * Inflated with a null parent because a dialog has no container yet; the current captcha is
       * drawn right away, while cancel and submit get their listeners in onStart.
       */
      @SuppressLint("InflateParams")
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         View view = this.getActivity().getLayoutInflater().inflate(ResourceFinder.getInstance()
                 .getIdentifier("layout", "input_captcha_dialog"), null);
         this.captchaImage = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "captcha"));
         this.changeButton = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "change_btn"));
         this.captchaInput = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "captcha_edit"));
         this.submitButton = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "confirm_btn"));
         this.submitButton.setSelected(true);
         this.cancelButton = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "cancel"));
         this.showCaptchaForScenario(this.captchaData, "", this.scenario);
         this.changeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               CaptchaDialogFragment.this.callback.onRefresh();
            }
         });
         builder.setView(view);
         return builder.create();
      }

      /**
       * Submit with empty text shows a toast and keeps the dialog open; a submission also leaves
       * it open, and BaseLoginFragment.dismissCaptcha closes it when a later response arrives.
       */
      public void onStart() {
         super.onStart();
         this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               CaptchaDialogFragment.this.dismiss();
            }
         });
         this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               if (CaptchaDialogFragment.this.callback != null) {
                  if (TextUtils.isEmpty(captchaInput.getText().toString())) {
                     ToastUtils.showToast(view.getContext(),
                             ResourceFinder.getInstance().getIdentifier(
                                     "string", "error_captcha_empty"));
                  } else {
                     CaptchaDialogFragment.this.callback.onSubmit(
                             captchaInput.getText().toString(), CaptchaDialogFragment.this.scenario);
                  }
               } else {
                  CaptchaDialogFragment.this.dismiss();
               }

            }
         });
      }

      public interface CaptchaCallback {
         void onSubmit(String captcha, int scenario);

         void onRefresh();
      }
   }

   /**
    * Base of every screen. onViewCreated finds the shared title views, onActivityCreated asks the
    * subclass for its FlowStep and creates the request client and handler, and onResume reapplies
    * the theme when night mode changes. It also provides the loading dialog, keyboard helpers,
    * navigation through MobileActivity, and captcha handling for failed responses.
    */
   public static abstract class BaseLoginFragment extends BaseFragment implements WeakHandler.MessageListener {
      private View rootView;
      protected View titleBar;
      protected TextView titleView;
      private TextView backButton;
      private boolean focusRequested = false;
      /**
       * One captcha dialog per screen, created on the first response that needs a captcha and
       * dropped by dismissCaptcha.
       */
      private CaptchaDialogFragment captchaDialog;
      protected LoginRequestClient requestClient = null;
      protected WeakHandler messageHandler;
      protected MobileActivity.FlowStep flowStep;
      /**
       * Starts false and is reset in onDestroyView, so a new view in night mode gets the theme
       * applied on its first onResume.
       */
      protected boolean nightMode;
      protected EventLogger logger = new EventLogger("GameLoginSDK");
      /**
       * Created lazily by showLoading and dropped with the view, so a new view gets a new dialog.
       */
      private ProgressDialog loadingDialog;

      public BaseLoginFragment() {

      }

      public void onViewCreated(View view, Bundle savedInstanceState) {
         super.onViewCreated(view, savedInstanceState);
         if (view != null) {
            this.rootView = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "root_view"));
            this.titleBar = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "title_bar"));
            this.titleView = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "title"));
            this.backButton = view.findViewById(ResourceFinder.getInstance().getIdentifier("id", "back"));
         }

      }

      /**
       * Subclasses call super first and rely on flowStep, requestClient and messageHandler being
       * set here; getFlowStep returns null when the host is not MobileActivity.
       */
      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         flowStep = this.getFlowStep();
         if (flowStep != null && flowStep.returning) {
            focusRequested = false;
         }

         this.requestClient = new LoginRequestClient(this.getActivity());
         this.messageHandler = new WeakHandler(this);
         if (this.backButton != null) {
            this.backButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View view) {
                  try {
                     BaseLoginFragment.this.hideKeyboard(backButton);
                     BaseLoginFragment.this.getActivity().onBackPressed();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            });
         }

      }

      /**
       * Applies the theme only when night mode differs from the last applied value, and clears the
       * returning mark on the flow step once the screen is visible.
       */
      public void onResume() {
         super.onResume();
         boolean isNight = SdkAppData.getInstance().isNightMode();
         if (this.nightMode != isNight) {
            this.nightMode = isNight;
            this.applyTheme();
         }

         if (this.flowStep != null) {
            this.flowStep.returning = false;
         }

      }

      public void onDestroyView() {
         this.nightMode = false;
         this.loadingDialog = null;
         super.onDestroyView();
      }

      /**
       * Creates the dialog once, shows it only if hidden and swaps in the custom layout after
       * show; any error is swallowed and the return value may be null.
       */
      protected ProgressDialog showLoading() {
         try {
            if(loadingDialog == null) {
               loadingDialog = AppUtil.createProgressDialog(this.getActivity(), SdkAppData.getInstance().isNightMode());
               loadingDialog.setCanceledOnTouchOutside(false);
            }

            if(!loadingDialog.isShowing()) {
               loadingDialog.show();
               loadingDialog.setContentView(ResourceFinder.getInstance().getIdentifier("layout"
                       , "progress_dialog_layout"));
            }
         } catch (Throwable e) {
         }

         return loadingDialog;
      }

      protected void hideLoading() {
         try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
               loadingDialog.dismiss();
            }
         } catch (Throwable e) {
         }
      }

      /**
       * Re-skins the shared views through IdMapper for the current nightMode, skipping any view
       * the layout lacks, then lets the subclass restyle its own views.
       */
      private void applyTheme() {
         Resources resources = this.getResources();
         if (this.rootView != null) {
            this.rootView.setBackgroundResource(IdMapper.mapIdIfEnabled(
                    ResourceFinder.getInstance().getIdentifier("color",
                            "login_mask_bg"), this.nightMode));
         }

         if (this.titleBar != null) {
            this.titleBar.setBackgroundResource(IdMapper.mapIdIfEnabled(
                    ResourceFinder.getInstance().getIdentifier("drawable",
                            "bg_titlebar"), this.nightMode));
         }

         if (this.titleView != null) {
            this.titleView.setTextColor(resources.getColor(IdMapper.mapIdIfEnabled(
                    ResourceFinder.getInstance().getIdentifier("color",
                            "title_text_color"), this.nightMode)));
         }

         if (this.backButton != null) {
            this.backButton.setCompoundDrawablesWithIntrinsicBounds(IdMapper
                    .mapIdIfEnabled(ResourceFinder.getInstance().getIdentifier("drawable",
                            "btn_back"), this.nightMode), 0, 0, 0);
         }

         this.onThemeApplied();
      }

      protected abstract void onThemeApplied();

      protected abstract void onCaptchaAnswered(String captcha, int scenario);

      protected abstract MobileActivity.FlowStep getFlowStep();

      /**
       * Needs an attached view for its window token; without an activity it does nothing.
       */
      protected void hideKeyboard(View view) {
         if (this.getActivity() == null) {
            return;
         } else {
            InputMethodManager imm = (InputMethodManager)this.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
         }
      }

      /**
       * Works once per fragment instance: it wraps the target's focus listener so each focus
       * change posts a request to show the soft keyboard, then posts requestFocus so it runs after
       * the view is laid out. The posted keyboard request checks the fragment is still attached
       * and ready before using it.
       */
      protected void focusAndShowKeyboard(final View target) {
         if (this.focusRequested) {
            return;
         }

         final View.OnFocusChangeListener previous = target.getOnFocusChangeListener();
         target.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
               v.post(new Runnable() {
                  public void run() {
                     if (!(BaseLoginFragment.this.getActivity() == null) && BaseLoginFragment.this.isViewReady()) {
                        InputMethodManager imm = (InputMethodManager) BaseLoginFragment.this
                                .getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
                     } else {
                        return;
                     }
                  }
               });
               if (previous != null) {
                  previous.onFocusChange(v, hasFocus);
               }

            }
         });
         target.post(new Runnable() {
            public void run() {
               target.requestFocus();
            }
         });
         this.focusRequested = true;
      }

      /**
       * Each step getter returns the activity's shared FlowStep, or null when the host is missing
       * or not MobileActivity.
       */
      protected MobileActivity.FlowStep getLoginStep() {
         if (this.getActivity() != null && this.getActivity() instanceof MobileActivity) {
            return ((MobileActivity)this.getActivity()).loginStep;
         } else {
            return null;
         }
      }

      protected MobileActivity.FlowStep getRegisterStep() {
         if (this.getActivity() != null && this.getActivity() instanceof MobileActivity) {
            return ((MobileActivity)this.getActivity()).registerStep;
         } else {
            return null;
         }
      }

      protected MobileActivity.FlowStep getResetStep() {
         if (this.getActivity() != null && this.getActivity() instanceof MobileActivity) {
            return ((MobileActivity)this.getActivity()).resetStep;
         } else {
            return null;
         }
      }

      /**
       * Delegates to MobileActivity; with any other host nothing happens.
       */
      protected void switchFragment(Fragment fragment) {
        if (this.getActivity() != null && this.getActivity() instanceof MobileActivity) {
            ((MobileActivity)this.getActivity()).switchFragment(fragment);
         } else {
            return;
         }
      }

      /**
       * Hides loading and marks the target flow step as returning before switching with the second
       * argument true; a null step skips the mark.
       */
      protected void switchFragmentWithStep(Fragment fragment, MobileActivity.FlowStep step) {
         if (this.getActivity() != null && this.getActivity() instanceof MobileActivity) {
            this.hideLoading();
            if (step != null) {
               step.returning = true;
            }
            ((MobileActivity)this.getActivity()).switchFragment(fragment, true);
         } else {
            return;
         }
      }

      /**
       * Dismisses and forgets the dialog, so the next response needing a captcha builds a fresh
       * instance.
       */
      protected void dismissCaptcha() {
         if (this.captchaDialog != null) {
            this.captchaDialog.dismiss();
            this.captchaDialog = null;
         }

      }

      /**
       * Shared guard for subclass onMessage methods: a ready view, an attached activity and a
       * BaseResponse object are all required.
       */
      final boolean isValidResponse(Message msg) {
         return this.isViewReady() && this.getActivity() != null && msg != null && msg.obj != null
                 && (msg.obj instanceof LoginRequestClient.BaseResponse);
      }

      /**
       * Final stop of the message chain. A success (10) only refreshes the image when it is a
       * CaptchaResponse and a dialog exists. A failure (11) with a BaseResponse opens or updates
       * the captcha dialog when needsCaptcha is true, otherwise closes it unless the response is
       * itself a CaptchaResponse. requestClient.handleResponse sees every such failure.
       */
      public void onMessage(Message msg) {
         if (!this.isViewReady()){
            return;
         }

         if (msg.obj == null || this.getActivity() == null) {
            return;
         }

         if (msg.what == 10) {
            if (!(msg.obj instanceof LoginRequestClient.CaptchaResponse) || this.captchaDialog == null) {
                  return;
            }

            LoginRequestClient.CaptchaResponse response = (LoginRequestClient.CaptchaResponse)msg.obj;
            this.captchaDialog.showCaptcha(response.captchaImage, "");
            return;
         }

         if (msg.what == 11 && msg.obj instanceof LoginRequestClient.BaseResponse) {
            final LoginRequestClient.BaseResponse response = (LoginRequestClient.BaseResponse)msg.obj;
            if (response.needsCaptcha()) {
               if (this.captchaDialog == null) {
                  this.captchaDialog = CaptchaDialogFragment.newInstance(response.captchaData,
                          response.captchaScenario, new CaptchaDialogFragment.CaptchaCallback() {
                     public void onSubmit(String code, int scenario) {
                        BaseLoginFragment.this.onCaptchaAnswered(code, scenario);
                     }

                     public void onRefresh() {
                        BaseLoginFragment.this.requestClient.refreshCaptcha(
                                messageHandler,
                                response.captchaScenario);
                     }
                  });
               } else {
                  this.captchaDialog.showCaptcha(response.captchaData, response.captchaHint);
               }

               // The tag check stops a second copy from being added while one is already showing.
               if (this.getActivity().getSupportFragmentManager()
                       .findFragmentByTag("captcha") == null) {
                  this.captchaDialog.show(this.getActivity().getSupportFragmentManager(), "captcha");
               }

               this.requestClient.handleResponse(response);
            } else {
               this.requestClient.handleResponse(response);
               if (!(msg.obj instanceof LoginRequestClient.CaptchaResponse)) {
                  this.dismissCaptcha();
               }
            }
         }

      }
   }
}
