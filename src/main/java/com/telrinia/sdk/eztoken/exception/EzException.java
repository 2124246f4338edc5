package com.telrinia.sdk.eztoken.exception;

/**
 * The checked exception of the EzToken SDK: every SDK call that fails for a reason the caller can
 * report (bad QR or reply, wrong PIN, missing account, keystore or storage failure) throws it.
 */
public class EzException extends Exception
{
    public EzException(String message)
    {
        super(message);
    }
}
