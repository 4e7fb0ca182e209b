/*
 * Runs start-up authorization as a chain of private state methods. Each state asks the
 * ActivationManager or the LoginDialog one question and then returns the next state's result, so
 * the whole walk runs on the caller's stack. The registry checks come first, in order: DirectX
 * version, random number, stored install key and stored trial key; the dialog panels come only
 * after that. The fields carry the user name, product ID and two cached hardware hashes between
 * states, so moving back and forth between panels reuses them. started_ and trial_ record how the
 * walk ended, for isStarted and isTrial.
 */
package util;

import lorvovik.Environment;

/**
 * ActivationManagerと
 * LoginDialogを動かすstatemachineクラス
 */
public class ActivationState {
  
  private ActivationManager am_ = new ActivationManager();
  
  private String productID_;
  private String userName_;
  private String installKey_;
  private String trialKey_;
  private String hardwareHash_;
  private String trialHardwareHash_;
  
  /**
   * Set only when a trial key was found in the registry; getUserInfoState uses it to decide where
   * its back button leads.
   */
  private boolean existTrialKey_;
  /**
   * Day count from compareTrial, -1 until that call; a negative value sends the flow to
   * confirmAuthorizationState instead of doesAuthorizationState.
   */
  private int restDays_;
  
  private LoginDialog dialog_;
  
  private boolean trial_;
  /**
   * Written only by execProg, execTrial and exitProg, and read back through isStarted and isTrial.
   */
  private boolean started_;
  
  public ActivationState (LoginDialog dialog) {
    dialog_ = dialog;
    productID_=null;        // プロダクトID
    userName_=null;         // ユーザー名
    installKey_=null;       // インストールキー
    trialKey_=null;         // 体験版インストールキー
    hardwareHash_=null;        // ハードウェアハッシュ値
    trialHardwareHash_=null;    // 体験版ハードウェアハッシュ値
    
    existTrialKey_=false;
    restDays_ = -1;
  }
  
  /**
   * statemachineを開始してtrueが返ればアプリ起動
   */
  public boolean activate(){
    // Returns true when the walk reaches execProg or execTrial, or when the demo branch of
    // checkTrialKeyValidState returns early; any exitProg gives false.
    return initState();
  }
  
  // STATE DEFINITIONS
  private boolean initState(){
    // A failed version check ends the walk before any registry access.
    if( am_.correctDXVersion() )
      return checkRndNumState();
    else
      return exitProgWithMessage(
        Resources.t.getString( "err_directx" )
      );
  }
  private boolean checkRndNumState(){
    if( am_.existRandomNumber() )
      return checkInstallKeyInRegistryState();
    else
      return storeRndNumState();
  }
  private boolean storeRndNumState(){
    try{
      // This is the first registry write, so a RegistryException here is reported as missing admin
      // rights rather than as the generic error.
      am_.storeRandomNumber();
      return checkInstallKeyInRegistryState();
    }
    catch( RegistryException e ){
      return exitProgWithMessage(
        Resources.t.getString( "err_noadmin" )
      );
    }
  }
  private boolean checkInstallKeyInRegistryState(){
    if( am_.existInstallKey() )
      return checkInstallKeyValidState();
    else
      return checkTrialKeyInRegistryState();
  }
  private boolean checkTrialKeyInRegistryState(){
    if( am_.existTrialKey() ) {
      existTrialKey_ = true;
      return checkTrialKeyValidState();
    }
    else
      return whichAuthorizationState();
  }
  private boolean checkInstallKeyValidState(){
    // A failed comparison is not fatal: the flow falls through to the trial key check as if no
    // install key were stored.
    if( am_.compare() )
      return execProg();
    else
      return checkTrialKeyInRegistryState();
  }
  private boolean checkTrialKeyValidState(){
    try{
      // If compareTrial throws, the execution date is not stored and the registered flag is not
      // set.
      restDays_ = am_.compareTrial();
      am_.storePrevExecDate();
      // The flag is set before the day count is tested, so it is true even when restDays_ is
      // negative.
      Environment.registered=true;
      dialog_.changeMsgCancelButton();
      // In demo mode this returns true without calling execTrial, so this path does not set
      // started_ or trial_.
      if( Environment.demo==true )
        return true;
      else if( restDays_ < 0 )
        return confirmAuthorizationState();
      else
        return doesAuthorizationState();
    }
    catch( RegistryException e ){
      return registryExceptionOccurred();
    }
  }
  private boolean doesAuthorizationState(){
    // Panel codes used throughout: 0 goes forward, 1 goes back on the panels that offer it, 2
    // re-shows the same state unless the dialog reports cancellation, and any other code exits.
    switch( dialog_.displayStartTrialPanel( restDays_ ) ){
      case 0:
        // Accepting the trial runs the program as a trial; declining leads to the full
        // authorization path, prefilled from the registry.
        boolean b = dialog_.doesStartTrial();
        if(b){
          return execTrial();
        }else{
          return checkUserInfoInRegistryState();
        }
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return doesAuthorizationState();
      default:
        return exitProg();
    }        
  }
  private boolean confirmAuthorizationState(){
    // Reached only with a negative restDays_: accepting the trial does not start it but re-shows
    // this panel, so the only way on is full authorization.
    switch( dialog_.displayStartTrialPanel( restDays_ ) ){
      case 0:
        boolean b = dialog_.doesStartTrial();
        if(b){
          if( dialog_.cancelled() )
            return exitProg();
          else
            return confirmAuthorizationState();
        }else{
          return checkUserInfoInRegistryState();
        }
      case 2:
        // Code 2 continues in doesAuthorizationState, not in this state.
        if( dialog_.cancelled() )
          return exitProg();
        else
          return doesAuthorizationState();
      default:
        return exitProg();
    }        
  }
  private boolean whichAuthorizationState(){
    // In demo mode the choice panel is skipped and the trial route is taken directly.
    if( Environment.demo==true ) return authorizationTrialState();
    switch( dialog_.displaySelectAuthorizePanel() ){
      case 0:
        // true selects full authorization and false the trial route.
        boolean b = dialog_.getKindOfAuthorization();
        if(b) return authorizationState();
        else return authorizationTrialState();
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return whichAuthorizationState();
      default:
        return exitProg();
    }        
  }
  private boolean authorizationState(){
    return checkUserInfoInRegistryState();
  }
  private boolean showHardwareHashState(){
    dialog_.setNameAndProductID(userName_, productID_);
    // The hash is computed once and cached; states that load or change the product ID reset it to
    // null to force a recomputation.
    if( hardwareHash_ == null ){
      try{
        hardwareHash_ = am_.getHardwareHash( productID_ );
      }
      catch( HardwareException e ){
        exitProgWithMessage("");
      }
    }
    // Code 0 continues to key entry and code 1 goes back to the user info panel.
    switch( dialog_.displayHardwareHashPanel( hardwareHash_ ) ){
      case 0:
        return getInstallKeyState();
      case 1:
        return getUserInfoState();
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return showHardwareHashState();
      default:
        return exitProg();
    }        
  }
  private boolean getInstallKeyState(){
    switch( dialog_.displayInstallKeyPanel() ){
      case 0:
        installKey_ = dialog_.getInstallKey();
        return checkInputInstallKeyValidState();
      case 1:
        return showHardwareHashState();
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return getInstallKeyState();
      default:
        return exitProg();
    }        
  }
  private boolean checkInputInstallKeyValidState(){
    String tempHardwareHash = "";
    
    try{
      tempHardwareHash = am_.getHardwareHash( productID_ );
    }
    catch( HardwareException e ){
      exitProgWithMessage("");
    }
    // A key equal to this machine's hardware hash gets its own message, so pasting the displayed
    // hash back in returns the user to key entry.
    if( tempHardwareHash.compareTo(installKey_)==0 ){
      dialog_.showMessage( Resources.t.getString( "err_same_hardware" ) );
      return getInstallKeyState();
    }else{
      // Only an accepted key is persisted, with the new execution date written before the key; a
      // registry failure on either write ends the walk instead of running the program.
      if( am_.compare( installKey_ ) ){
        try{
          am_.storePrevExecDateNew();
          am_.storeInstallKeyToRegistry(installKey_);
        }
        catch( RegistryException e ){
          return registryExceptionOccurred();
        }    
        return execProg();
      }
      else{
        dialog_.showMessage( Resources.t.getString( "err_key" ) );
        return getInstallKeyState();
      }
    }
  }
  private boolean authorizationTrialState(){
    return checkUserInfoInRegistryState2();
  }
  private boolean showTrialHardwareHashState(){
    dialog_.setNameAndProductID(userName_, productID_);
    // Trial counterpart of the cached hash in showHardwareHashState, kept in a separate field so
    // the two routes never share a value.
    if( trialHardwareHash_ == null ){
      try{
        trialHardwareHash_ = am_.getTrialHardwareHash( productID_ );
      }
      catch( RegistryException e ){
        return registryExceptionOccurred();
      }
      catch( HardwareException e ){
        return exitProgWithMessage("");
      }
    }
    switch( dialog_.displayHardwareHashPanel( trialHardwareHash_ ) ){
      case 0:
        return getTrialKeyState();
      case 1:
        return getUserInfoState2();
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return showTrialHardwareHashState();
      default:
        return exitProg();
    }        
  }
  private boolean getTrialKeyState(){
    switch( dialog_.displayInstallKeyPanel() ){
      case 0:
        trialKey_ = dialog_.getInstallKey();
        return checkInputTrialKeyValidState();
      case 1:
        return showTrialHardwareHashState();
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return getTrialKeyState();
      default:
        return exitProg();
    }        
  }
  private boolean checkInputTrialKeyValidState(){
    String tempTrialHardwareHash = "";
    
    try{
      tempTrialHardwareHash = am_.getTrialHardwareHash( productID_ );
    }
    catch( RegistryException e ){
      return registryExceptionOccurred();
    }
    catch( HardwareException e ){
      exitProgWithMessage("");
    }
    // As on the full route, a key equal to the trial hardware hash is refused.
    if( tempTrialHardwareHash.compareTo(trialKey_)==0 ){
      dialog_.showMessage( Resources.t.getString( "err_same_hardware" ) );
      return getTrialKeyState();
    }else{
      try{
        // A non-negative day count accepts the key; the execution date and then the key are stored
        // before the program runs as a trial.
        if( am_.compareTrial( trialKey_ ) >= 0 ){
          am_.storePrevExecDateNew();
          am_.storeTrialKeyToRegistry(trialKey_);
          return execTrial();
        }
        else{
          dialog_.showMessage( Resources.t.getString( "err_key" ) );
          return getTrialKeyState();
        }
      }
      catch( RegistryException e ){
        return registryExceptionOccurred();
      }
    }
  }
  private boolean checkUserInfoInRegistryState(){
    // When stored user info exists it prefills the panel and the cached hash is cleared so it is
    // recomputed for the loaded product ID; otherwise both fields are cleared.
    if( am_.existUserInfo() ){
      try{
        userName_ = am_.loadUserNameFromRegistry();
        productID_ = am_.loadProductIDFromRegistry();
        hardwareHash_ = null;
      }
      catch( RegistryException e ){
        return registryExceptionOccurred();
      }
    }
    else {
      userName_=null;
      productID_=null;
    }
    dialog_.setNameAndProductID(userName_, productID_);
    return getUserInfoState();
  }
  private boolean getUserInfoState(){
    switch( dialog_.displayUserInfoPanel(true) ){
      case 0:
        String userName = dialog_.getUserName();
        String productID = dialog_.getProductID();
        // An invalid product ID keeps the user on this panel with an error, and nothing is written
        // to the registry.
        if( am_.checkProductID(productID) ){
          userName_ = userName;
          // A different product ID drops the cached hash so showHardwareHashState computes a new
          // one.
          if( productID_ != productID ){
            productID_ = productID;
            hardwareHash_ = null;  // invalidate hardwareHash_
          }
          try{
            am_.storeUserInfoToRegistry( userName_, productID_ );
          }
          catch( RegistryException e ){
            // A failed write here reports missing admin rights, not the generic registry error.
            return exitProgWithMessage(
              Resources.t.getString( "err_noadmin" )
            );
          }    
          return showHardwareHashState();
        }
        else{
          dialog_.showMessage(
            Resources.t.getString( "err_prodid" )
          );
          return getUserInfoState();
        }
      case 1:
        // With a trial key, back returns to the trial panel, chosen by restDays_ as in
        // checkTrialKeyValidState; without one it returns to the authorization choice.
        if(existTrialKey_){
          if( restDays_ < 0 )
            return confirmAuthorizationState();
          else
            return doesAuthorizationState();
        }
        else{
          return whichAuthorizationState();
        }
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return getUserInfoState();
      default:
        return exitProg();
    }        
  }
  private boolean checkUserInfoInRegistryState2(){
    // Same loading as checkUserInfoInRegistryState, but it clears the trial hash instead.
    if( am_.existUserInfo() ){
      try{
        userName_ = am_.loadUserNameFromRegistry();
        productID_ = am_.loadProductIDFromRegistry();
        trialHardwareHash_=null;
      }
      catch( RegistryException e ){
        return registryExceptionOccurred();
      }
    }
    else {
      userName_=null;
      productID_=null;
    }
    dialog_.setNameAndProductID(userName_, productID_);
    return getUserInfoState2();
  }
  private boolean getUserInfoState2(){
    switch( dialog_.displayUserInfoPanel(false) ){
      case 0:
        String userName = dialog_.getUserName();
        String productID = dialog_.getProductID();
        if( am_.checkProductID(productID) ){
          userName_ = userName;
          if( productID_ != productID ){
            productID_=productID;
            trialHardwareHash_=null;
          }
          try{
            am_.storeUserInfoToRegistry( userName_, productID_ );
          }
          catch( RegistryException e ){
            return exitProgWithMessage(
              Resources.t.getString( "err_noadmin" )
            );
          }    
          return showTrialHardwareHashState();
        }
        else{
          dialog_.showMessage(
            Resources.t.getString( "err_prodid" )
          );
          return getUserInfoState2();
        }
      case 1:
        // Back from the trial user info panel always returns to the authorization choice.
        return whichAuthorizationState();
      case 2:
        if( dialog_.cancelled() )
          return exitProg();
        else
          return getUserInfoState2();
      default:
        return exitProg();
    }        
  }
  private boolean notPriviledgedState(){
    return exitProg();
  }
  private boolean registryExceptionOccurred(){
    // Catches every RegistryException except the random-number and user-info writes, and shows the
    // generic error message.
    dialog_.showMessage( Resources.t.getString( "err_unknown" ) );
    return exitProg();
  }
  private boolean exitProgWithMessage(String msg){
    dialog_.showMessage(msg);
    return exitProg();
  }
  private boolean execProg(){
    // One of the end states that returns true to activate.
    started_ = true;
    trial_ = false;
    // execution goes on
    return true;
  }
  private boolean execTrial(){
    started_ = true;
    trial_ = false;
    // execution goes on as demo
    return true;
  }
    private boolean exitProg(){
    started_ = false;
    trial_ = false;
    // execution goes not on
    return false;
  }
  public boolean isStarted(){
    return started_;
  }
  public boolean isTrial(){
    return trial_;
  }
  
}
