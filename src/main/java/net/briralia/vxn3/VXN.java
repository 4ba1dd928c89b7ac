/*
 * The VXN client a merchant's program holds: it keeps the ids, the service discovery list, the
 * client certificate and the executor (all in VXNSupport), and makes the requests, each carrying
 * this VXN's did, mid, tid and application, the caller's client reference, and the VXN itself.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

public class VXN extends VXNSupport
{
  /**
   * Both constructors are package-private, so code outside net.briralia.vxn3 creates a VXN only
   * through getInstance; all setup of ids, discovery list, certificate and executor happens in the
   * VXNSupport constructor.
   */
  VXN(List sdl, String did, String mid, String tid, String svcID, String application)
  throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException
  {
    super(sdl, did, mid, tid, svcID, application);
  }

  VXN(List sdl, String did, String mid, String tid, String svcID, String application, Certificate cliCer, PrivateKey privKey)
  throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException
  {
    super(sdl, did, mid, tid, svcID, application, cliCer, privKey);
  }

  /**
   * Returns a VXN that uses no client certificate, or throws VXNException. The constructor's
   * KeyStoreException, NoSuchAlgorithmException and the other security or IO exceptions become its
   * cause.
   */
  public static VXN getInstance(List sdl, String did, String mid, String tid, String svcID, String application)
  throws VXNException
  {
    try
    {
      return(new VXN(sdl, did, mid, tid, svcID, application));
    }
    catch (VXNException e)
    {
      // Caught ahead of Throwable so a VXNException from the constructor leaves unchanged instead
      // of being wrapped a second time.
      throw e;
    }
    catch (Throwable t)
    {
      // Throwable also catches Errors and runtime exceptions, so any failure during creation
      // leaves this method as a VXNException.
      throw new VXNException("Exception in the VXN creation", t);
    }
  }

  /**
   * With a certificate and private key, the VXN presents them to the servers.
   */
  public static VXN getInstance(List sdl, String did, String mid, String tid, String svcID, String application, Certificate cliCer, PrivateKey privKey)
  throws VXNException
  {
    try
    {
      return(new VXN(sdl, did, mid, tid, svcID, application, cliCer, privKey));
    }
    catch (VXNException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new VXNException("Exception in the VXN creation", t);
    }
  }

  /**
   * The factory methods pass this VXN's current did, mid, tid and application to the request,
   * together with this VXN, which the request later uses to execute itself.
   */
  public SimpleTransaction newSimpleTransaction(String clientRef)
  {
    return(new SimpleTransaction(getDid(), getMid(), getTid(), getApplication(), clientRef, this));
  }

  public Ping newPing(String clientRef)
  {
    return(new Ping(getDid(), getMid(), getTid(), getApplication(), clientRef, this));
  }

  public InitiateSession newInitiateSession(String clientRef)
  {
    return(new InitiateSession(getDid(), getMid(), getTid(), getApplication(), clientRef, this));
  }

  public SessionTransaction newSessionTransaction(String clientRef, SessionContext sc)
  {
    return(new SessionTransaction(getDid(), getMid(), getTid(), getApplication(), clientRef, sc, this));
  }

  /**
   * Unlike the form without a flag, this one declares VXNException, which can only come from the
   * SessionTransaction constructor that takes the flag.
   */
  public SessionTransaction newSessionTransaction(String clientRef, SessionContext sc, int flag)
  throws VXNException
  {
    return(new SessionTransaction(getDid(), getMid(), getTid(), getApplication(), clientRef, sc, flag, this));
  }

  public TerminateSession newTerminateSession(String clientRef, SessionContext sc)
  {
    return(new TerminateSession(getDid(), getMid(), getTid(), getApplication(), clientRef, sc, this));
  }
}
