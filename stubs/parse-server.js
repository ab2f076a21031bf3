// Stand-in for the app's Parse backend: the served parse-server package on a local PostgreSQL,
// with the cloud code of stubs/cloud, files kept on local disk and the ParseConfig keys seeded.
const fs = require('fs');
const path = require('path');
const S = require('./settings');
const googleSignIn = require('./google-signin');

// parse-server's own log files go with the other logs, not into a ./logs of the working folder.
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(S.STUBS_RUN_DIR, 'log', 'parse-server');
const { ParseServer } = require('parse-server');

const filesDir = path.join(S.STUBS_RUN_DIR, 'files');
fs.mkdirSync(filesDir, { recursive: true });

// Parse files (message photos and videos) go to disk; the asset server serves the same folder as
// the media hosts.
class DiskFilesAdapter {
  async createFile(name, data) {
    await fs.promises.writeFile(path.join(filesDir, path.basename(name)), data);
  }
  async deleteFile(name) {
    await fs.promises.rm(path.join(filesDir, path.basename(name)), { force: true });
  }
  getFileData(name) {
    return fs.promises.readFile(path.join(filesDir, path.basename(name)));
  }
  getFileLocation(config, name) {
    return `${config.mount}/files/${config.applicationId}/${encodeURIComponent(name)}`;
  }
}

// Stand-in for the mail service (password resets, e-mail verification): no mail can leave this
// machine, so each mail is written to a file under the run folder's mail/ instead.
const mailDir = path.join(S.STUBS_RUN_DIR, 'mail');
fs.mkdirSync(mailDir, { recursive: true });
class FileMailAdapter {
  async sendMail({ to, subject, text }) {
    const file = path.join(mailDir, `${Date.now()}-${String(to).replace(/[^\w.@-]/g, '_')}.txt`);
    await fs.promises.writeFile(file, `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
  }
}

const parseUrl = S.PARSE_URL.replace(/\/$/, '');

// Working values for every ParseConfig key the client reads.
const configParams = {
  eulaVersion: 1,
  antichatRatingRounds: [1, 10, 30, 90],
  appRateConfig: { replyCheckEnabled: true, giftCheckEnabled: true, checkinRounds: [1, 10, 30, 90], chatRatingForAppRate: 5 },
  androidURLPatterns: { groups: S.LINKS_URL + '/g/{id}', profiles: S.LINKS_URL + '/u/{id}' },
  configS: 100000,
  introMsg: 0,
  androidEnableJoinRequest: true,
  androidEnableSSEvents: false,
  androidEnableShares: true,
  config7095: false,
  videoConfig: { maxDuration: 60000, width: 1280 },
  galleryTestIteration: 'CONTROL',
  newRegEnabled: true,
  newRegOnly: false,
};

async function main() {
  const options = {
    appId: S.PARSE_APP_ID,
    appName: 'Chat (local stand-in)',
    masterKey: S.PARSE_MASTER_KEY,
    // No client key is set on the server, so requests carrying any client key (the SDK) or none
    // (the Retrofit v2 calls) are accepted.
    databaseURI: `postgres://postgres@127.0.0.1:${S.PG_PORT}/antichat`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL: parseUrl,
    publicServerURL: parseUrl,
    mountPath: new URL(parseUrl).pathname,
    port: Number(S.PARSE_PORT),
    host: '127.0.0.1',
    filesAdapter: new DiskFilesAdapter(),
    emailAdapter: new FileMailAdapter(),
    // Google sign-in's ID tokens, issued and checked by the stand-in (audience: the app's google_server_client_id).
    auth: { google: { module: path.join(__dirname, 'google-signin.js'), clientId: '000000000000-stub.apps.googleusercontent.com' } },
    schema: { definitions: require('./cloud/schema'), lockSchemas: false },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    verifyServerUrl: false,
    logLevel: 'warn',
    // Dotted function names ("v2:chat.my") are defined with "_" for "." (see cloud/lib.js).
    middleware: (req, res, next) => {
      if (req.path === '/google/signin') return googleSignIn.signIn(req, res);
      req.url = req.url.replace(/\/functions\/[^/?]*/, m => m.replace(/\./g, '_'));
      next();
    },
  };
  await ParseServer.startApp(options);
  const res = await fetch(parseUrl + '/config', {
    method: 'PUT',
    headers: {
      'X-Parse-Application-Id': S.PARSE_APP_ID,
      'X-Parse-Master-Key': S.PARSE_MASTER_KEY,
      'Content-Type': 'application/json',
    },
    body: JSON.stringify({ params: configParams }),
  });
  console.log('parse-server listening on', parseUrl, '- config seeded:', res.status);
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
