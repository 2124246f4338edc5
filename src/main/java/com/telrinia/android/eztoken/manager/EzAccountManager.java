/*
 * Stores token accounts as string entries in the private "tokenData" SharedPreferences file and
 * finds them by substring matching on their keys. Keys are built in persistEzAccount from
 * category, service GID, issuer, serial, account name key and account type, joined by "::". Values
 * hold a leading field, then "::", then account data. Most lookups copy all entries into a TreeMap
 * so scans run in sorted key order and the first match wins. The PIN and bio hash methods decode
 * each value with TokenUtil, change the account through EzTokenSDK and write the exported string
 * back through updateEzAccount.
 */
package com.telrinia.android.eztoken.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.utils.KeystoreUtil;
import com.telrinia.android.eztoken.utils.TokenUtil;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class EzAccountManager {
	private static EzAccountManager _instance = null;
	/**
	 * Created together with the instance in getInstance; only updateBioHashValueforEzAccounts
	 * synchronizes on it, so other writers are not serialized against it.
	 */
	private static Object lockObject = null;
	/**
	 * Holds the context from the first getInstance call; later calls with another context keep
	 * this one.
	 */
	private Context ctx = null;
	private TreeSet<EzAccount> accounts = null;
	@SuppressWarnings("UnusedDeclaration")
    private LinkedHashMap<String,String> acctInfoHashMap;

	private EzAccountManager() {
		super();
	}

	/**
	 * Synchronized so two threads cannot both see a null instance and create two managers; the
	 * context passed after the first call is ignored.
	 */
	public static synchronized EzAccountManager getInstance(Context context) {
		if(_instance==null){
			_instance = new EzAccountManager();
			_instance.ctx = context;
			_instance.accounts = new TreeSet<>();
			lockObject = new Object();
		}
		
		return _instance;
	}

	public String persistEzAccount(int accountCategory, String issuerName, String serialNumberString, String accountNameKey, String serviceGID, String tokenURLString, int accountType) {
		// Example: category 1, GID "G7", issuer "Ab", serial "S9", name key "u1", type 0 gives
		// "1::G7::ab::S9::u1::Ab::0". Both the lowercase and the original issuer appear, and an
		// existing entry with the same key is overwritten.
		String keyString = accountCategory + "::" + serviceGID + "::" + issuerName.toLowerCase() + "::" + serialNumberString + "::" + accountNameKey + "::" + issuerName + "::" + accountType;
		// Mode 0 is Context.MODE_PRIVATE; every method here opens this same file name, so they all
		// see the same entries.
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		SharedPreferences.Editor editor = savedDaTA.edit();
		// apply() writes asynchronously; the returned key is what later lookups, updates and
		// deletes need.
		editor.putString(keyString,serviceGID+"::"+tokenURLString).apply();
		return keyString;
	}

    public void updateEzAccount(String key, String serialNumberString, String value) {
        SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
        SharedPreferences.Editor editor = savedDaTA.edit();
        // Replaces the whole value, so its first field becomes the serial rather than the service
        // GID written by persistEzAccount.
        editor.putString(key,serialNumberString+"::"+value).apply();
    }

	public int getNumOfAccounts() {
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		// Every entry in the file counts as one account.
		return keys.size();
	}
	
	public ArrayList<String> fetchTokenDataAsList() {
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		// Returns null, not an empty list, when nothing is stored, so callers must handle null.
		if (keys.size() == 0) return null;
                // TreeMap orders keys by String comparison, so "10::..." sorts before "2::...";
                // the list comes back in that order.
                TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
                Object[] keySets = sortedKeys.keySet().toArray();
		ArrayList<String> ezAccountsSavedDataList = new ArrayList<>();
		for(Object s:keySets){
			String key = (String)s;

			ezAccountsSavedDataList.add(key);
		}
		return ezAccountsSavedDataList;
	}
	
	public String fetchEzAccount(String key){
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return null;
		// Null when the key is absent.
		return savedDaTA.getString(key, null);
	}
	
	public String fetchEzAccount(String serviceGIDString, String serials){
		EzTokenApplication.printLog(">> fetchEzAccount "+ serviceGIDString + ", "+ serials);
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return null;
		
		
                TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
                Set<?> keySets = sortedKeys.keySet();
		for(Object s : keySets){
			String key = (String)s;
			EzTokenApplication.printLog(">> fetchEzAccount "+ key);
			// A match needs the GID and serial next to each other between "::" delimiters; the
			// first key in sorted order that matches is returned.
			if (key.contains("::"+serviceGIDString+"::"+serials+"::")){
				return savedDaTA.getString(key, null);
			}
		}
		
		return null;

	}
	
	public String fetchTxSigningEzAccount (String serviceGIDString, String serials){
		EzTokenApplication.printLog(">> fetchEzAccount "+ serviceGIDString + ", "+ serials);

		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return null;

        TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
        Set<?> keySets = sortedKeys.keySet();
		for(Object s : keySets){
			String key = (String)s;
			// Keys end with the account type, so endsWith("1") skips types 1, 11, 21 and so on,
			// while type 0 or 2 passes.
			if (key.contains("::"+serviceGIDString+"::"+serials+"::") && !key.endsWith("1")){
				EzTokenApplication.printLog(">> fetchTxSigningEzAccount returning val for key "+ key);
				return savedDaTA.getString(key, null);
			}
		}

		return null;		
	}

    public String fetchEzAccount(String serviceGIDString, String serials, String[] offlinePubKeyHashes){
        EzTokenApplication.printLog(">> fetchEzAccount (String,String,String[])");
        SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
        Map<String, ?> keys = savedDaTA.getAll();
        if (keys.size() == 0) return null;

        TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
        Set<?> keySets = sortedKeys.keySet();
        // Hashes are tried in array order, so a key matching an earlier hash wins even if a later
        // hash matches a lower key.
        for(String hash : offlinePubKeyHashes){
            EzTokenApplication.printLog(">> checking for token "+ serviceGIDString + ", "+ serials + ", "+ hash);
            for(Object s : keySets){
                String key = (String)s;
                // Plain contains without delimiters, so "G1" also matches inside "G12"; as in
                // fetchTxSigningEzAccount, keys ending in 1 are skipped.
                if (key.contains(serviceGIDString) && key.contains(serials) && key.contains(hash) && !key.endsWith("1")){
                    EzTokenApplication.printLog(">> fetchEzAccount returning "+savedDaTA.getString(key, null));
                    return savedDaTA.getString(key, null);
                }
            }
        }
        return null;

    }

    public String fetchEzAccount(String serviceGIDString, String serials, String offlinePubKeyHash){
        EzTokenApplication.printLog(">> fetchEzAccount (String,String,String)");
        SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
        Map<String, ?> keys = savedDaTA.getAll();
        if (keys.size() == 0) return null;

        TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
        Set<?> keySets = sortedKeys.keySet();
        EzTokenApplication.printLog(">> checking for token "+ serviceGIDString + ", "+ serials + ", "+ offlinePubKeyHash);
        for(Object s : keySets){
            String key = (String)s;
            EzTokenApplication.printLog(">> fetchEzAccount looking up "+ key);
            // Same loose substring test as the array overload, for a single hash.
            if (key.contains(serviceGIDString) && key.contains(serials) && key.contains(offlinePubKeyHash) && !key.endsWith("1")){
                EzTokenApplication.printLog(">> fetchEzAccount returning "+savedDaTA.getString(key, null));
                return savedDaTA.getString(key, null);
            }
        }
        return null;

    }


    public String getAccountPrefKey(EzAccount ezAccount) {
		String serialNumberString = ezAccount.getAccountSerialNumber();
		String accountNameKey = ezAccount.getUID();
		String serviceGIDKey = ezAccount.getServiceGID();
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return null;
		// Serial, UID and service GID must appear adjacent in that order, each followed by "::";
		// the first sorted key containing this is returned, or null.
		String query = serialNumberString+"::"+accountNameKey+"::"+serviceGIDKey+"::";
                TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
                Set<?> keySets = sortedKeys.keySet();
		for(Object s:keySets){
			String key = (String)s;
			if(key.contains(query)){
				return key;
			}
		}
		return null;
	}

	public ArrayList<String> fetchSavedTokensSNs() {
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return null;
		
                TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
                Set<?> keySets = sortedKeys.keySet();
		
		ArrayList<String> sns = new ArrayList<>();
		
		for (Object s:keySets){
			String key = (String)s;
			String arr[] = key.split("::");
			// Takes the second "::" field of each key, which for keys built by persistEzAccount is
			// the service GID slot; a key with no "::" throws here.
			sns.add(arr[1]);
		}	
		return sns;
	}	

	public ArrayList<String> fetchSavedTokensSNsForURL(String urlStringToCheck, String _pwd) {
		// A null or empty URL means no filter, so the second key field of every entry is returned
		// instead.
		if(urlStringToCheck==null || urlStringToCheck.length()==0) {
			return fetchSavedTokensSNs();
		}
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return null;
		
                TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
                Set<?> keySets = sortedKeys.keySet();
		
		ArrayList<String> sns = new ArrayList<>();
		
		for (Object s:keySets){
			String k = (String)s;
            // Values, not keys, hold the account data.
            String keyString = (String)keys.get(k);
			EzTokenApplication.printLog(">> fetchSavedTokensSNsForURL, key "+ keyString);
			int val = keyString.indexOf("::")+2;
			// Cuts off the first field: for "G1::ABC", indexOf gives 2, val is 4 and the tail
			// passed on is ":ABC".
			String accountB64 = keyString.substring(val-1);
			
			// Any failure decoding or reading an entry, including a wrong password, drops that
			// entry and the scan continues.
			try {
				EzAccount eAc = TokenUtil.getInstance(ctx).loadEzAccount(accountB64, _pwd);
				EzTokenApplication.printLog(">> fetchSavedTokensSNsForURL ezAccount loaded ? "+(eAc!=null));
				EzTokenApplication.printLog(">> fetchSavedTokensSNsForURL ezAccount sn "+eAc.getAccountSerialNumber());
				EzTokenApplication.printLog(">> fetchSavedTokensSNsForURL ezAccount url "+eAc.getGatewayURL());
				EzTokenApplication.printLog(">> fetchSavedTokensSNsForURL ezAccount issOffline " + eAc.isOfflineToken());
				// Only online tokens whose gateway URL equals the argument exactly are listed.
				if (eAc!=null && eAc.getGatewayURL().equals(urlStringToCheck) && !eAc.isOfflineToken()) {
					sns.add(eAc.getAccountSerialNumber());
				}
			} catch(Exception _e) {
				
			}	
		}	
		EzTokenApplication.printLog(">> fetchSavedTokensSNsForURL returning "+sns);
		return sns;
	}	
	public boolean updateBioHashValueforEzAccounts(String __urlString, String __bioHash, int mode, String password){
		// Holding lockObject keeps two bio hash updates from interleaving their read, change and
		// write of the same entries.
		synchronized(lockObject){
			EzTokenApplication.printLog(">> updateBioHashValueforEzAccounts "+__urlString + ", "+__bioHash+", "+mode);
			if (__urlString == null || __urlString.length() == 0)
				return false;
			else {
				if (__urlString.indexOf("/ezwsrest")>0)
					__urlString = __urlString.substring(0, __urlString.indexOf("/ezwsrest"));
			}
			SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
			Map<String, ?> keys = savedDaTA.getAll();
			// An empty store returns true; every other path, including one that updated accounts,
			// returns false.
			if (keys.size() == 0) return true;

            TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
            Set<?> keySets = sortedKeys.keySet();

            for (Object s:keySets) {
                String k = (String)s;
                String keyString = (String)keys.get(k);
                int val = keyString.indexOf("::")+2;
                String accountB64 = keyString.substring(val-1);

                try {
                    EzAccount eAc = TokenUtil.getInstance(ctx).loadEzAccount(accountB64, password);

                    if (eAc.getGatewayURL().equals(__urlString)){
                        String sn = eAc.getAccountSerialNumber();
                        EzTokenApplication.printLog(">> setting biohash for "+sn+" to "+__bioHash);
                        // mode 2: set the new bio hash, mode 3: clear it
                        if (mode == 2)
                            eAc.setTokenBioHash(__bioHash);
                        else if (mode == 3)
                            eAc.setTokenBioHash(null);

                        // The changed account goes to the SDK first so getEzTokenAccount can
                        // export it with the password; the result replaces the stored value under
                        // the same key. Any mode other than 2 or 3 still rewrites the entry with
                        // the account unchanged.
                        EzTokenSDK.setEzAccount(eAc);
                        updateEzAccount(k, sn, EzTokenSDK.getEzTokenAccount(sn,password));
                    }
                } catch (Exception _e) {
                    // Failures are logged per entry and the loop moves on to the next account.
                    EzTokenApplication.printLog(">> exception in updateBioHashValueforEzAccounts "+_e.getMessage());
                }
            }
		}	
		return false;
	}	


	public boolean deleteEzAccount(String keyStringOfAccount) {
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return true;
		if(savedDaTA.contains(keyStringOfAccount)){
			SharedPreferences.Editor editor = savedDaTA.edit();
			editor.remove(keyStringOfAccount).apply();
			return true;
		}
		// Returns true whether or not the key existed; removal is asynchronous through apply().
		return true;
	}

	//use setEzAccountPIN or changeEzAccountPIN method to secure accounts. Use remotePWD to retrieve Account Data for setting PIN vals.
	public boolean setPINForAccount(String oldPin, String newPin, String ezAccountKeyStringInPrefs, String remotePWD) {
		EzTokenApplication.printLog(">> using new PIN to secure account...");
		EzTokenApplication.printLog(">> tokenKey "+ezAccountKeyStringInPrefs);
		// Reads the value by exact key, so the key must come from persistEzAccount or
		// getAccountPrefKey.
		String ezAccountString = fetchEzAccount(ezAccountKeyStringInPrefs);
		if(ezAccountString==null){
			EzTokenApplication.printLog(">> ezAccountString null, returning false");
			return false;
		}
		EzTokenApplication.printLog(">> ezAccountString valid "+ezAccountString);
		int val0 = ezAccountString.indexOf("::") + 2;
		String ezAccB64String = ezAccountString.substring(val0-1);
		try {
			EzAccount ezAccount = TokenUtil.getInstance(ctx).loadEzAccount(ezAccB64String, remotePWD);
			String accountSN = ezAccount.getAccountSerialNumber();
			// A null oldPin sets a first PIN; otherwise changeEzAccountPIN is given the old PIN.
			// The SDK's result replaces the stored value.
			updateEzAccount(ezAccountKeyStringInPrefs, accountSN, oldPin == null ? EzTokenSDK.setEzAccountPIN(ezAccount, newPin, remotePWD) : EzTokenSDK.changeEzAccountPIN(ezAccount, oldPin, newPin, remotePWD));
			return true;
		}catch(Exception e){
			EzTokenApplication.printLog(">> exception setting pin "+e.getMessage());
			// If loading or the SDK call throws, nothing is written, since the update is the last
			// step in the try.
			return false;
		}
	}
	//use setEzAccountPIN or changeEzAccountPIN method to secure accounts
	public boolean setPINForAccounts(String oldPin, String newPin, String remotePwd) {
		EzTokenApplication.printLog(">> using new PIN to secure account(s)...");
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		Map<String, ?> keys = savedDaTA.getAll();
		if (keys.size() == 0) return false;
		
        TreeMap<String,?> sortedKeys = new TreeMap<>((Map<String,?>)savedDaTA.getAll());
        Set<?> keySets = sortedKeys.keySet();

        // Collects every new value before writing, so one failing account returns false with
        // nothing written.
        LinkedHashMap<String,String> accountNewPinDataLHM = new LinkedHashMap<>();

        for (Object s:keySets) {
            String keyString = (String)s;

            String ezAccountString = (String)keys.get(keyString);
            int val0 = ezAccountString.indexOf("::") + 2;
            String ezAccB64String = ezAccountString.substring(val0-1);
            try {
                EzAccount ezAccount = TokenUtil.getInstance(ctx).loadEzAccount(ezAccB64String, remotePwd);
                String updatedPIN = oldPin == null ? EzTokenSDK.setEzAccountPIN(ezAccount, newPin, remotePwd) : EzTokenSDK.changeEzAccountPIN(ezAccount, oldPin, newPin, remotePwd);
                accountNewPinDataLHM.put(keyString, ezAccount.getAccountSerialNumber()+"::"+updatedPIN);
            }catch(Exception e){
                return false;
            }

        }
		Set<String> indexingKeysForAccountsSet = accountNewPinDataLHM.keySet();
		for(String key:indexingKeysForAccountsSet){
			String[] accountKeyValPairs = accountNewPinDataLHM.get(key).split("::");
			// Rebuilds serial and value from the "::" split: index 0 is the serial, index 1 the
			// SDK result.
			updateEzAccount(key, accountKeyValPairs[0], accountKeyValPairs[1]);
		}
		// Runs only after all accounts were rewritten, and stores the new PIN's bytes with
		// KeystoreUtil.
		KeystoreUtil.getInstance(ctx).securePIN(ctx, newPin.getBytes());
		return true;
		
	}
	
	public void clearEzAccounts(){
		SharedPreferences savedDaTA = ctx.getSharedPreferences("tokenData", 0);
		SharedPreferences.Editor editor = savedDaTA.edit();
		// Removes every entry in the file, not just one account.
		editor.clear().apply();
	}
	

}
