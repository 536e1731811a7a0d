/*
 * Routes script crypto calls by method name to a CryptoImpl that every instance of this class
 * shares. The implementation is created lazily on the first call of any method, so the app context
 * and the UseCryptoLibrary property are read once for the life of the process. Each recognised
 * name is logged on entry and its argument list is passed through unchanged; the helper's return
 * value becomes the script result.
 */
package com.solvavo.js.api;

import crypto.CryptoImpl;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.libintf.JSLibrary;

public final class CryptoLib extends JSLibrary {

	private static CryptoImpl cryptoImpl;

	@Override
	public final String getNameSpace() {
		return "voltmx.crypto";
	}

	@Override
	public final Object[] execute(String name, Object[] argList) {
		
		// Lazy setup runs only while the static field is null, so a later change to the app
		// property has no effect once it has run.
		if (cryptoImpl == null) {
			cryptoImpl = new CryptoImpl(KonyMain.getAppContext());
			String useCryptoLib = KonyMain.getAppProperty("UseCryptoLibrary");

			// Surrounding whitespace is trimmed, but the match is case-sensitive: " true "
			// switches the static flag on, while "True" leaves it at its default.
			if (useCryptoLib != null && useCryptoLib.trim().equals("true")) {
				CryptoImpl.useCryptoLibrary = true;
			}
		}

		Object[] retVal = null;
		String methodName = name.intern();

		// Each branch writes a level-1 entry log, then hands the whole argument array to the
		// helper. No argument checking is done here.
		if (methodName.equals("newKey")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.newKey");
			retVal = cryptoImpl.newKey(argList);
		} else if (methodName.equals("saveKey")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.saveKey");
			retVal = cryptoImpl.saveKey(argList);
		} else if (methodName.equals("createHash")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.createHash");
			retVal =  cryptoImpl.createHash(argList);
		} else if (methodName.equals("retrievePublicKey")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.retrievePublicKey");
			retVal =  cryptoImpl.retrievePublicKey(argList);
		} else if (methodName.equals("deleteKey")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.deleteKey");
			retVal = cryptoImpl.deleteKey(argList);
		} else if (methodName.equals("readKey")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.readKey");
			retVal = cryptoImpl.readKey(argList);
		} else if (methodName.equals("encrypt")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.encrypt");
			retVal = cryptoImpl.encrypt(argList);
		} else if (methodName.equals("decrypt")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.decrypt");
			return cryptoImpl.decrypt(argList);
		} else if (methodName.equals("createHMacHash")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.createHMacHash");
			return cryptoImpl.createHMacHash(argList);
		} else if (methodName.equals("createPBKDF2Key")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.createPBKDF2Key");
			return cryptoImpl.createPBKDF2Key(argList);
		} else if (methodName.equals("generateSecureRandom")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.generateSecureRandom");
			return CryptoImpl.generateSecureRandom(argList);
		} else if (methodName.equals("generateAsymmetricKeyPair")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.generateAsymmetricKeyPair");
			return CryptoImpl.generateAsymmetricKeyPair(argList);
		} else if (methodName.equals("asymmetricEncrypt")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.asymmetricEncrypt");
			return cryptoImpl.asymmetricEncrypt(argList);
		} else if (methodName.equals("asymmetricDecrypt")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.asymmetricDecrypt");
			return CryptoImpl.asymmetricDecrypt(argList);
		} else if (methodName.equals("retrieveAsymmetricPublicKey")) {
			KonyApplication.getKonyLoggerInstance().log(1,"JSCryptoLib"," ENTER kony.crypto.retrieveAsymmetricPublicKey");
			return CryptoImpl.retrieveAsymmetricPublicKey(argList);
		}
		
		return retVal;
	}
}
