/*
 * Builds storage providers for the file system adapter, handing each GDS provider the client
 * factory given at construction.
 */
package com.mathworks.storage.gdsmounter;

import com.mathworks.storage.filesystemadapter.ProviderFactory;
import com.mathworks.storage.gds.GDSClientFactory;
import com.mathworks.storage.gds.GDSProvider;
import com.mathworks.storage.provider.Provider;
import com.mathworks.storage.provider.StorageURI;

final class GDSProviderFactory implements ProviderFactory {
   private final GDSClientFactory fClientFactory;

   GDSProviderFactory( final GDSClientFactory factory ) {
      fClientFactory = factory;
   }

   @Override
   public Provider buildProvider( StorageURI uri ) {
      // The match is exact and case-sensitive, so a URI with scheme "GDS" or no scheme throws
      // instead.
      if ( "gds".equals( uri.getScheme() ) ) {
         return new GDSProvider( fClientFactory );
      }
      else {
         throw new IllegalArgumentException( "Unsupported scheme " + uri.getScheme() );
      }
   }
}
