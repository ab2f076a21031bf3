// Stand-in for the translation service behind translateMessage: no translator is reachable from
// here, so the "translation" is the source text marked with the target language, e.g. "[de] Hallo".
// With persist set, it is kept on the message (messageId) under translations.<lang>.
const L = require('./lib');
const { M, fail, me, define } = L;

define('translateMessage', async req => {
  await me(req);
  const { text, lang, persist, messageId } = req.params;
  if (!text || !lang) fail('text and lang are needed');
  const translated = `[${lang}] ${text}`;
  if (persist) {
    const m = await L.getById('Messages', messageId);
    if (m) await m.save({ translations: { ...(m.get('translations') || {}), [lang]: translated } }, M);
  }
  return translated;
});
