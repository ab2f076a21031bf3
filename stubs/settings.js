// Stand-in helper: reads stubs/settings.env (KEY=VALUE lines) for the local backend stand-ins;
// variables already set in the environment win.
const fs = require('fs');
const path = require('path');

const settings = {};
for (const line of fs.readFileSync(path.join(__dirname, 'settings.env'), 'utf8').split('\n')) {
  const m = line.match(/^\s*([A-Z0-9_]+)=(.*)$/);
  if (m) settings[m[1]] = process.env[m[1]] || m[2].trim();
}
module.exports = settings;
