-- The ZohoOne example's shared secret: the key "zohandler_secret" (AES, 128 bits) under the accounts server's system
-- account, with which ZohoOne encrypts a call's req_props and the library decrypts them. The example's own key:
-- 00112233445566778899aabbccddeeff.
INSERT IGNORE INTO IAMAccount (ZAID) VALUES ('system');
INSERT IGNORE INTO IAMAccountSecretKey (ZAID, KEY_LABEL, SECRET_KEY, KEY_ALGORITHM, KEY_LENGTH) VALUES ('system', 'zohandler_secret', UNHEX('00112233445566778899aabbccddeeff'), 'AES', 128);
