// Stand-in for Google sign-in (Google's accounts and its ID tokens), for the local Parse server.
// - GET /google/signin?email=…&name=…&aud=… on the Parse server's port plays the account picker's
//   part: it answers the signed-in account as Play services keeps it (the JSON that
//   GoogleSignInAccount is read from: id, tokenId, email, displayName, expirationTime …), its
//   tokenId an ID token for `aud` signed by this stand-in. The account id follows from the e-mail,
//   so the same address is the same Google account each time.
// - As parse-server's `google` auth adapter (its `auth` option), it checks such a token: signature,
//   issuer, audience (the app's server client id), expiry, and that it belongs to authData.id.
const crypto = require('crypto');

const ISSUER = 'https://accounts.google.com';
const secret = crypto.randomBytes(32); // tokens live as long as this server process
const b64 = data => Buffer.from(data).toString('base64url');
const sign = text => crypto.createHmac('sha256', secret).update(text).digest('base64url');

function idToken(claims) {
  const body = b64(JSON.stringify({ alg: 'HS256', typ: 'JWT' })) + '.' + b64(JSON.stringify(claims));
  return body + '.' + sign(body);
}

function signIn(req, res) {
  const { email, name = '', aud } = req.query;
  if (!email || !aud) return res.status(400).json({ error: 'email and aud are needed' });
  const id = BigInt('0x' + crypto.createHash('sha256').update(String(email).toLowerCase()).digest('hex').slice(0, 16)).toString();
  const now = Math.floor(Date.now() / 1000);
  const tokenId = idToken({ iss: ISSUER, aud, sub: id, email, name, iat: now, exp: now + 3600 });
  res.json({ id, tokenId, email, displayName: name, expirationTime: String(now + 3600), obfuscatedIdentifier: id, grantedScopes: ['openid', 'email', 'profile'] });
}

async function validateAuthData(authData, options = {}) {
  const [head, payload, signature] = String(authData.id_token || '').split('.');
  const expected = head && payload ? sign(head + '.' + payload) : '';
  if (!signature || signature.length !== expected.length || !crypto.timingSafeEqual(Buffer.from(signature), Buffer.from(expected))) {
    throw new Error('id token is invalid for this user.');
  }
  const claims = JSON.parse(Buffer.from(payload, 'base64url').toString());
  if (claims.iss !== ISSUER) throw new Error('id token not issued by correct provider');
  if (claims.aud !== options.clientId) throw new Error('id token is for another client');
  if (claims.exp * 1000 < Date.now()) throw new Error('id token expired');
  if (claims.sub !== authData.id) throw new Error('auth data is invalid for this user.');
  return claims;
}

module.exports = { signIn, validateAuthData, validateAppId: () => Promise.resolve() };
