#!/bin/sh
# Stand-in for the app's content servers: regenerates the self-signed certificate for every https
# host (run from the project root). The same file is the server's key store and the tests' trust store.
rm -f stubs/server/keystore.p12
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=standin" -storetype PKCS12 \
  -keystore stubs/server/keystore.p12 -storepass standin -keypass standin \
  -ext SAN=dns:api.example,dns:api.articles-service.example,dns:files.example,dns:cdn.bookstore.example,dns:books.example,dns:books-cdn.example,dns:assets.example,dns:assets.reader.example,dns:promo-cdn.example,dns:media.example,dns:media.reader.example,dns:cdn.example,dns:articles-cdn.example,dns:audio-cdn.example
