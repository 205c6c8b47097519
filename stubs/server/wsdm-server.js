#!/usr/bin/env node
// Stand-in for the WSDM web server that the WSDM client app talks to (the real one cannot be had
// here). It serves the online login, the device-info / services / schedule datatables, the logo,
// service icons and app update downloads, and stores the completed-shift, live-shift and photo
// uploads. Replies are built from data.json beside this file; nothing is canned.
//
//   node stubs/server/wsdm-server.js [--port 8080] [--uploads DIR] [--data FILE]
//
// Listens on 127.0.0.1 only. Requests come as the app's Http.postMultipart sends them
// (multipart/form-data: the common params as text parts, an optional file part), so params are
// read from the URL query plus a multipart (or urlencoded) body.
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');

const HERE = __dirname;
const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const port = Number(args.port || 8080);
const uploadsDir = path.resolve(args.uploads || path.join(HERE, 'uploads'));
const data = JSON.parse(fs.readFileSync(path.resolve(args.data || path.join(HERE, 'data.json')), 'utf8'));

const COMMON = ['deviceId', 'username', 'password', 'protocolVersion', 'appVersion', 'appStream', 'debug'];
const DEVICE_TABLES = ['DistributionCenter', 'Dock', 'AvailableShift', 'Employee', 'SatisfactionSurvey',
    'SatisfactionSurveyAnswer'];
const SERVICE_TABLES = ['DataPoint', 'DataPointOption', 'Service', 'ServiceDataPoint', 'Job', 'AddonJob',
    'ServiceJob', 'JobDataPoint', 'WorkTier', 'WorkTierUnit', 'ServicePaymentType', 'PaymentTypeDataPoint',
    'ServicePricingModel', 'PricingModel', 'PricingModelPolicy', 'PricePolicy', 'PriceTier', 'PriceTierArg',
    'PriceTierUnit'];

// Utils.encode (request "password") and Utils.encodePassword (Employee.Password) are both
// DESede/ECB with PKCS5/PKCS7 padding (the same for 8-byte blocks), Base64; they differ in the key.
function des(keyHex, plain) {
    const c = crypto.createCipheriv('des-ede3-ecb', Buffer.from(keyHex, 'hex'), null);
    return Buffer.concat([c.update(plain, 'utf8'), c.final()]).toString('base64');
}
const encode = plain => des(data.keys.encode, plain);
const encodePassword = plain => des(data.keys.encodePassword, plain);

const p2 = n => String(n).padStart(2, '0');
// Today + dayOffset at "HH:MM", as the app's DatatableParser reads it ("yyyy-MM-dd hh:mm:ss.S",
// lenient): hh takes 0-11 and 13-23 as they are but reads 12 as 0, so 12:mm is written 11:(60+mm).
function appDate(dayOffset, hhmm) {
    const d = new Date();
    d.setDate(d.getDate() + dayOffset);
    let [h, m] = hhmm.split(':').map(Number);
    return `${d.getFullYear()}-${p2(d.getMonth() + 1)}-${p2(d.getDate())} ${p2(h)}:${p2(m)}:00.0`;
}

function versionBelow(version, min) {
    const a = String(version).split('.').map(x => parseInt(x, 10) || 0), b = String(min).split('.').map(x => parseInt(x, 10) || 0);
    for (let i = 0; i < Math.max(a.length, b.length); i++)
        if ((a[i] || 0) !== (b[i] || 0)) return (a[i] || 0) < (b[i] || 0);
    return false;
}

const table = (tablename, add) => ({tablename, add, update: [], delete: []});
const datatables = tables => ({status: 'ok', errorMessage: '', datatables: tables});
const error = errorMessage => ({status: 'error', errorMessage});
const OK = {status: 'ok', errorMessage: ''};

function deviceInfo(dc) {
    return datatables(DEVICE_TABLES.map(name => table(name, (dc[name] || []).map(row => {
        if (name !== 'Employee') return row;
        const {PlainPassword, ...employee} = row;   // "" turns offline login off for that employee
        return {...employee, Password: PlainPassword ? encodePassword(PlainPassword) : ''};
    }))));
}

// The scheduled work orders from today to today + ScheduleDaysOut, with their jobs and data values.
function schedule(dc) {
    const daysOut = dc.DistributionCenter[0].ScheduleDaysOut || 0, tx = [], jobs = [], sdp = [], jdp = [];
    for (const {DayOffset, TimeIn, TimeOut, ServiceData = {}, JobData = {}, ...row} of dc.schedule || []) {
        if (DayOffset < 0 || DayOffset > daysOut) continue;
        const id = row.TxInfoID;
        tx.push({ScheduledTxInfoID: id, ...row, TimeIn: appDate(DayOffset, TimeIn), ...(TimeOut ? {TimeOut: appDate(DayOffset, TimeOut)} : {})});
        jobs.push({TxInfoID: id, JobID: row.JobID});
        for (const [dp, Value] of Object.entries(ServiceData)) sdp.push({TxInfoID: id, DataPointID: Number(dp), Value});
        for (const [dp, Value] of Object.entries(JobData)) jdp.push({TxInfoID: id, JobID: row.JobID, DataPointID: Number(dp), Value});
    }
    return datatables([table('TxInfo', tx), table('TxJob', jobs), table('TxServiceDataPoint', sdp), table('TxJobDataPoint', jdp)]);
}

const safe = s => String(s).replace(/[^\w.-]/g, '_').replace(/^\./, '_');

// Stores the uploaded file as <uploads>/<deviceId>/<kind>/<shiftId>/<file name>.
function upload(kind, p, file) {
    if (!file) return error('No file uploaded.');
    if (!p.shiftId) return error('Missing shiftId.');
    const dir = path.join(uploadsDir, safe(p.deviceId), kind, safe(p.shiftId));
    fs.mkdirSync(dir, {recursive: true});
    fs.writeFileSync(path.join(dir, safe(file.name)), file.content);
    console.log(`stored ${file.content.length} bytes in ${path.join(dir, safe(file.name))}`);
    return OK;
}

const sendFile = name => ({file: path.join(HERE, name)});

const ROUTES = {
    '/loginjson.html': p => ({...OK, data: {updateStage: versionBelow(p.appVersion, data.minAppVersion) ? '4' : '0'}}),
    '/update.html': () => sendFile(data.updateFile),
    '/deviceinfo.html': (p, dc) => deviceInfo(dc),
    '/servicedata.html': (p, dc) => datatables(SERVICE_TABLES.map(name => table(name, dc[name] || []))),
    '/schedule/transactionschedule.html': (p, dc) => schedule(dc),
    '/logo.html': () => sendFile(data.logoFile),
    '/serviceimage.html': (p, dc) => (dc.Service || []).some(s => String(s.ServiceID) === p.serviceId)
        ? sendFile(`service-${Number(p.serviceId)}.png`) : error('Unknown service: ' + p.serviceId),
    '/uploadshiftjson.html': (p, dc, file) => upload('completed', p, file),
    '/uploadliveshiftjson.html': (p, dc, file) => upload('live', p, file),
    '/uploadshiftresource.html': (p, dc, file) => upload('resources', p, file),
};

// Splits a multipart body into text fields and the first part that carries a file name.
function parseMultipart(body, boundary) {
    const fields = {}, delim = Buffer.from('\r\n--' + boundary);
    let file = null, pos = body.indexOf('--' + boundary);
    while (pos >= 0) {
        const start = body.indexOf('\r\n', pos) + 2, end = body.indexOf(delim, start);
        if (start < 2 || end < 0) break;
        const part = body.subarray(start, end), split = part.indexOf('\r\n\r\n');
        const head = part.subarray(0, split).toString('utf8');
        let content = part.subarray(split + 4);
        // Http.postMultipart ends every part with "\r\n" and then writes "\r\n--boundary--", so the
        // last part carries one CRLF too many.
        const last = body.subarray(end + delim.length, end + delim.length + 2).toString() === '--';
        if (last && content.subarray(-2).toString() === '\r\n') content = content.subarray(0, -2);
        const name = /; name="([^"]*)"/i.exec(head), filename = /filename="([^"]*)"/i.exec(head);
        if (filename && !file) file = {name: filename[1], content};
        else if (name && !filename) fields[name[1]] = content.toString('utf8');
        pos = end + 2;
    }
    return {fields, file};
}

function handle(req, body) {
    const url = new URL(req.url, 'http://localhost');
    const p = Object.fromEntries(url.searchParams);
    let file = null;
    const type = req.headers['content-type'] || '', boundary = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(type);
    if (/^multipart\/form-data/i.test(type) && boundary) {
        const parsed = parseMultipart(body, boundary[1] || boundary[2]);
        Object.assign(p, parsed.fields);
        file = parsed.file;
    } else if (/^application\/x-www-form-urlencoded/i.test(type)) Object.assign(p, Object.fromEntries(new URLSearchParams(body.toString('utf8'))));

    // The route is matched on the end of the path, so a base URL with a path prefix also works.
    const route = url.pathname.toLowerCase().replace(/\/+/g, '/');
    const key = Object.keys(ROUTES).find(r => route.endsWith(r));
    if (!key) return {status: 404, reply: error('No such page: ' + url.pathname)};
    const missing = COMMON.find(k => p[k] === undefined);
    if (missing) return {reply: error('Missing parameter: ' + missing)};
    const dc = (data.centers || []).find(c => c.DistributionCenter[0].DistributionCenterID === data.devices[p.deviceId]);
    if (!dc) return {reply: error('Unknown device: ' + p.deviceId)};
    const employee = (dc.Employee || []).find(e => e.Username === p.username && e.PlainPassword && encode(e.PlainPassword) === p.password);
    if (!employee) return {reply: error('Invalid username or password')};
    return {reply: ROUTES[key](p, dc, file)};
}

http.createServer((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        let status = 200, reply, content;
        try {
            ({status = 200, reply} = handle(req, Buffer.concat(chunks)));
            if (reply.file) content = fs.readFileSync(reply.file);
        } catch (e) {
            reply = error('Server error: ' + e.message);
        }
        console.log(`${req.method} ${req.url} -> ${content ? path.basename(reply.file) : reply.status + ' ' + reply.errorMessage}`);
        if (content) {
            res.writeHead(status, {'Content-Type': reply.file.endsWith('.png') ? 'image/png' : 'application/octet-stream'});
            return res.end(content);
        }
        res.writeHead(status, {'Content-Type': 'application/json; charset=utf-8'});
        res.end(JSON.stringify(reply));
    });
}).listen(port, '127.0.0.1', () => console.log(`WSDM stand-in server on http://127.0.0.1:${port}, uploads in ${uploadsDir}`));
