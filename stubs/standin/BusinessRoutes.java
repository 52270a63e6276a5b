/*
 * Stand-in for the business part of the messenger server (/api/business/v1/...), which does not
 * exist here: company cards (profiles) and their members, the document cabinet (chunked uploads
 * checked by SHA-256, revisions refused with 409 when stale, idempotent request ids, groups and
 * batches, workflow, signed copies and receipts, stamps laid onto the PDF, accountant notes),
 * sharing of groups and contracts with other accounts, contracts with their generated PDFs, acts,
 * supplements and invoices, requests between the parties, notices, the contract finance view, and
 * each company card's library of stamps and signatures, which the operator fills.
 * Everything is kept in memory. PDFs are made and stamped with PDFBox.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.json.JSONArray;
import org.json.JSONObject;

final class BusinessRoutes implements MessengerServer.Operator {
    static final String ROOT = "/api/business/v1", BASE = ROOT + "/cabinet";
    static final int CHUNK = 131072, MAX = 26214400;
    static final List<String> KINDS = List.of("document", "invoice", "act", "payment", "contract");
    static final Map<String, String> LABELS = Map.of("document", "Документ", "invoice", "Счёт", "act", "Акт",
            "payment", "Чек", "contract", "Договор");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT);

    static final class Profile {
        final String id; final JSONObject card;
        final Map<String, String> members = new LinkedHashMap<>();
        final JSONArray marks = new JSONArray();
        Profile(String id, JSONObject card) { this.id = id; this.card = card; }
    }

    /** A group of documents ("set"); a contract is a set with the contract fields. */
    static final class Folder {
        final String id, profile; String title;
        boolean contract, consent;
        String number = "", date = "", counterparty = "", counterpartyProfile, contractTitle = "", saved;
        int contractRevision = 1, nextAct = 1, nextInvoice = 1, nextSupplement = 1;
        JSONArray tariffs = new JSONArray();
        final Map<String, String> shared = new LinkedHashMap<>();
        final List<JSONObject> log = new ArrayList<>();
        Folder(String id, String profile, String title) { this.id = id; this.profile = profile; this.title = title; }
    }

    static final class Batch {
        final String id, set; int number;
        Batch(String id, String set, int number) { this.id = id; this.set = set; this.number = number; }
    }

    static final class Doc {
        final String id; String profile, set, name, mime, sha, uploader, savedBy, copyOf, slot, total = "";
        String kind = "document", state = "", action = "other", receiptStatus = "";
        byte[] bytes; int revision = 1; boolean needsCorrection, staged, hidden;
        JSONObject source = new JSONObject();
        final List<String> batches = new ArrayList<>(), acts = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        Doc(String id) { this.id = id; }
    }

    static final class Upload {
        final String id, account; final JSONObject begin; final byte[][] chunks; boolean finished;
        Upload(String id, String account, JSONObject begin, int count) { this.id = id; this.account = account; this.begin = begin; chunks = new byte[count][]; }
    }

    final MessengerServer server;
    final Map<String, Profile> profiles = new LinkedHashMap<>();
    final Map<String, Folder> sets = new LinkedHashMap<>();
    final Map<String, Batch> batches = new LinkedHashMap<>();
    final Map<String, Doc> documents = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** account + ":" + request id -> the id it made (uploads, stamps, generated documents). */
    final Map<String, String> requests = new HashMap<>();
    final List<JSONObject> notices = new ArrayList<>();
    /** Accountant notes by profile + ":" + document id (or set:contract, set:consent). */
    final Map<String, JSONObject> notes = new HashMap<>();
    /** Group chats linked to a contract: group id -> contract set id. */
    final Map<String, String> chats = new HashMap<>();
    long version = 1;

    BusinessRoutes(MessengerServer server) {
        this.server = server;
        server.on("GET " + ROOT + "/profiles", call -> profilesList(call.account()));
        server.on("POST " + ROOT + "/profiles", call -> saveProfile(call.account(), call.body()));
        server.on("GET " + ROOT + "/notices", call -> notices(call.account(), call.query.get("profile")));
        server.on("GET " + ROOT + "/access", call -> access(call.account()));
        server.on("GET " + ROOT + "/marks/library", call -> marks(call.account(), call.query.get("profile")));
        server.on("GET " + ROOT + "/finance", call -> finance(call.account(), call.query.get("contract"), call.query.get("profile")));
        server.on("GET " + ROOT + "/finance/chat", call -> financeChat(call.account(), call.query.get("group")));
        server.on("GET " + BASE, call -> list(call.account(), call.query));
        server.on("GET " + BASE + "/shared", call -> shared(call.account()));
        server.on("GET " + BASE + "/document", call -> document(call.account(), call.query.get("id")));
        server.on("GET " + BASE + "/get", call -> chunk(call.account(), call.query.get("id"), call.query.get("index")));
        server.on("POST " + BASE + "/begin", call -> begin(call.account(), call.body()));
        server.on("POST " + BASE + "/chunk", call -> put(call.account(), call.body()));
        server.on("POST " + BASE + "/finish", call -> finish(call.account(), call.body()));
        server.on("POST " + BASE + "/update", call -> update(call.account(), call.body()));
        server.on("POST " + BASE + "/link", call -> link(call.account(), call.body()));
        server.on("POST " + BASE + "/seen", call -> seen(call.account(), call.body()));
        server.on("POST " + BASE + "/workflow", call -> workflow(call.account(), call.body()));
        server.on("POST " + BASE + "/delete", call -> delete(call.account(), call.body()));
        server.on("POST " + BASE + "/attach-copy", call -> attachCopy(call.account(), call.body()));
        server.on("POST " + BASE + "/commit-edit", call -> commitEdit(call.account(), call.body()));
        server.on("POST " + BASE + "/stamp", call -> stamp(call.account(), call.body()));
        server.on("GET " + BASE + "/copies", call -> copies(call.account(), call.query));
        server.on("POST " + BASE + "/set", call -> createSet(call.account(), call.body()));
        server.on("POST " + BASE + "/set-rename", call -> renameSet(call.account(), call.body()));
        server.on("POST " + BASE + "/set-delete", call -> deleteSet(call.account(), call.body()));
        server.on("POST " + BASE + "/set-attach", call -> attachSet(call.account(), call.body()));
        server.on("GET " + BASE + "/set-access", call -> setMembers(call.account(), call.query.get("set")));
        server.on("POST " + BASE + "/set-access", call -> setAccess(call.account(), call.body()));
        server.on("POST " + BASE + "/contract", call -> createContract(call.account(), call.body()));
        server.on("GET " + BASE + "/saved-contract", call -> savedContract(call.account(), call.query.get("set")));
        server.on("GET " + BASE + "/contract-pdf", call -> generated(call.account(), call.query.get("set"), false));
        server.on("GET " + BASE + "/consent-pdf", call -> generated(call.account(), call.query.get("set"), true));
        server.on("POST " + BASE + "/contract-delete", call -> deleteContract(call.account(), call.body()));
        server.on("GET " + BASE + "/access", call -> viewers(call.account(), call.query.get("set")));
        server.on("POST " + BASE + "/access", call -> contractAccess(call.account(), call.body()));
        server.on("GET " + BASE + "/create-context", call -> createContext(call.account(), call.query.get("set")));
        server.on("GET " + BASE + "/work-catalog", call -> workCatalog(call.account(), call.query.get("profile")));
        server.on("POST " + BASE + "/create-document", call -> createDocument(call.account(), call.body()));
        server.on("POST " + BASE + "/request", call -> request(call.account(), call.body()));
        server.on("GET " + BASE + "/notes", call -> notes(call.account(), call.query.get("profile"), call.query.get("id")));
        server.on("GET " + BASE + "/notes-pdf", call -> notesPdf(call.account(), call.query));
    }

    // ---------------------------------------------------------------- access

    static JSONObject o(Object... values) {
        JSONObject out = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return out;
    }

    static MessengerServer.Failure refuse(int status, String code) { return new MessengerServer.Failure(status, code); }

    String profileRole(MessengerServer.Account account, String profile) {
        Profile p = profile == null ? null : profiles.get(profile);
        return p == null ? null : p.members.get(account.id);
    }

    /** The caller's role in a set: through the owning company, the other party's company, or a share. */
    String setRole(MessengerServer.Account account, Folder folder) {
        String role = profileRole(account, folder.profile);
        if (role == null && folder.counterpartyProfile != null) role = profileRole(account, folder.counterpartyProfile);
        return role != null ? role : folder.shared.get(account.id);
    }

    static boolean write(String role) { return "owner".equals(role) || "editor".equals(role) || "accountant".equals(role); }

    static boolean manage(String role) { return "owner".equals(role) || "editor".equals(role); }

    String docRole(MessengerServer.Account account, Doc doc) {
        if (doc.staged) return account.id.equals(doc.uploader) ? "owner" : null;
        Folder folder = doc.set == null ? null : sets.get(doc.set);
        return folder != null ? setRole(account, folder) : profileRole(account, doc.profile);
    }

    Folder folder(String id) {
        Folder folder = id == null ? null : sets.get(id);
        if (folder == null) throw refuse(404, "not_found");
        return folder;
    }

    Folder readable(MessengerServer.Account account, String id) {
        Folder folder = folder(id);
        if (setRole(account, folder) == null) throw refuse(404, "not_found");
        return folder;
    }

    Folder contract(MessengerServer.Account account, String id) {
        Folder folder = readable(account, id);
        if (!folder.contract) throw refuse(404, "not_found");
        return folder;
    }

    Doc doc(MessengerServer.Account account, String id) {
        Doc doc = id == null ? null : documents.get(id);
        if (doc == null || docRole(account, doc) == null) throw refuse(404, "not_found");
        return doc;
    }

    /** A document changed by the caller at the revision it saw; a stale revision is refused with 409. */
    Doc current(MessengerServer.Account account, JSONObject body, boolean edit) {
        Doc doc = doc(account, body.optString("id", null));
        if (edit && !write(docRole(account, doc))) throw refuse(403, "forbidden");
        if (body.optInt("revision", -1) != doc.revision) throw refuse(409, "stale_revision");
        return doc;
    }

    void changed() { version++; }

    static String display(MessengerServer.Account account) {
        return !account.name.isEmpty() ? account.name : !account.email.isEmpty() ? account.email : account.phone;
    }

    static boolean listed(Doc doc) { return !doc.staged && !doc.hidden && doc.copyOf == null && doc.slot == null; }

    boolean canDeleteContract(MessengerServer.Account account, Folder folder) {
        return folder.contract && (manage(profileRole(account, folder.profile))
                || (folder.counterpartyProfile != null && manage(profileRole(account, folder.counterpartyProfile))));
    }

    /** The caller's own side of a contract: the owning company, the other party's company, or the owner's for a viewer. */
    String side(MessengerServer.Account account, Folder folder) {
        if (profileRole(account, folder.profile) != null) return folder.profile;
        if (folder.counterpartyProfile != null && profileRole(account, folder.counterpartyProfile) != null) return folder.counterpartyProfile;
        return folder.profile;
    }

    /** Accounts that reach a folder (or a company's loose documents), each with the company it is reached through. */
    Map<String, String> audience(String profile, Folder folder) {
        Map<String, String> out = new LinkedHashMap<>();
        Profile owner = profiles.get(folder == null ? profile : folder.profile);
        if (owner != null) for (String member : owner.members.keySet()) out.put(member, owner.id);
        if (folder != null) {
            Profile other = folder.counterpartyProfile == null ? null : profiles.get(folder.counterpartyProfile);
            if (other != null) for (String member : other.members.keySet()) out.putIfAbsent(member, other.id);
            for (String member : folder.shared.keySet()) out.putIfAbsent(member, folder.profile);
        }
        return out;
    }

    void notice(String account, String profile, String text, Folder folder, String document, boolean shared) throws Exception {
        Profile company = profiles.get(profile);
        notices.add(o("id", UUID.randomUUID().toString(), "account", account, "profile", profile,
                "created", System.currentTimeMillis(), "text", text, "set", folder == null ? "" : folder.id,
                "setTitle", folder == null ? "" : folder.title, "contract", folder != null && folder.contract,
                "document", document == null ? "" : document, "shared", shared,
                "company", company == null ? "" : company.card.optString("name")));
        MessengerServer.Account target = server.accounts.get(account);
        if (target != null) server.wake(target);
        if (target != null) for (MessengerServer.Device device : server.devices(target))
            server.part(AuthRoutes.class).push(device, o("iri_business", "true", "iri_chat", profile));
        server.say("business notice to " + account + ": " + text);
    }

    void noticeOthers(MessengerServer.Account actor, String profile, Folder folder, String text, String document) throws Exception {
        for (Map.Entry<String, String> reader : audience(profile, folder).entrySet())
            if (!reader.getKey().equals(actor.id))
                notice(reader.getKey(), reader.getValue(), text, folder, document,
                        folder != null && folder.shared.containsKey(reader.getKey()));
    }

    /** An event of a contract's workspace, shown to both parties and in a linked group chat. */
    void log(MessengerServer.Account actor, Folder folder, String kind, String text, String comment, String key, Object value) {
        if (!folder.contract) return;
        String side = side(actor, folder);
        folder.log.add(o("id", UUID.randomUUID().toString(), "created", System.currentTimeMillis(), "kind", kind,
                "text", text, "comment", comment, "author", actor.id, "authorName", display(actor),
                "role", side.equals(folder.profile) ? "Исполнитель" : "Заказчик", key, value));
    }

    // ---------------------------------------------------------------- JSON views

    JSONObject profileJson(Profile profile, String role) throws Exception {
        return new JSONObject(profile.card.toString()).put("id", profile.id).put("role", role);
    }

    JSONObject setJson(MessengerServer.Account account, Folder folder) throws Exception {
        JSONObject out = o("id", folder.id, "title", folder.title, "profile", folder.profile,
                "sharedWithCount", folder.shared.size());
        if (folder.contract) {
            Profile company = profiles.get(folder.profile);
            out.put("contract", folder.id).put("contractTitle", folder.contractTitle).put("counterparty", folder.counterparty)
                    .put("contractRevision", folder.contractRevision).put("hasConsent367", folder.consent)
                    .put("canDeleteContract", canDeleteContract(account, folder)).put("side", side(account, folder))
                    .put("company", company == null ? "" : company.card.optString("name"))
                    .put("number", folder.number).put("date", folder.date);
        }
        return out;
    }

    JSONObject docJson(MessengerServer.Account account, Doc doc) throws Exception {
        String role = docRole(account, doc);
        Folder folder = doc.set == null ? null : sets.get(doc.set);
        JSONArray links = new JSONArray();
        for (String id : doc.batches) { Batch batch = batches.get(id); if (batch != null) links.put(o("id", id, "number", batch.number)); }
        int copies = 0;
        for (Doc other : documents.values()) if (doc.id.equals(other.copyOf) && "signed".equals(other.state)) copies++;
        boolean pdf = "application/pdf".equals(doc.mime);
        return o("id", doc.id, "name", doc.name, "mime", doc.mime, "size", doc.bytes.length, "sha", doc.sha,
                "revision", doc.revision, "set", doc.set == null ? JSONObject.NULL : doc.set, "kind", doc.kind,
                "state", doc.state, "action", doc.action, "needsCorrection", doc.needsCorrection,
                "unseen", !doc.seen.contains(account.id), "batches", links, "receiptStatus", doc.receiptStatus,
                "signedCopyCount", copies, "canEdit", write(role),
                "canDelete", manage(role) || (doc.uploader.equals(account.id) && (doc.copyOf != null || doc.slot != null)),
                "canStamp", write(role) && pdf, "canWorkflow", write(role),
                "sharedContract", folder != null && folder.contract, "source", doc.source, "savedBy", doc.savedBy,
                "total", doc.total, "acts", new JSONArray(doc.acts), "profile", doc.profile);
    }

    // ---------------------------------------------------------------- profiles, notices, gates

    MessengerServer.Reply profilesList(MessengerServer.Account account) throws Exception {
        JSONArray out = new JSONArray();
        for (Profile profile : profiles.values()) {
            String role = profile.members.get(account.id);
            if (role != null) out.put(profileJson(profile, role));
        }
        return MessengerServer.ok(o("profiles", out));
    }

    /** Creates a company card owned by the caller, or saves an existing one (owner or editor). */
    MessengerServer.Reply saveProfile(MessengerServer.Account account, JSONObject body) throws Exception {
        String id = body.optString("id");
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 160) throw refuse(400, "name");
        UUID.fromString(id);
        Profile profile = profiles.get(id);
        if (profile == null) {
            profile = new Profile(id, new JSONObject());
            profile.members.put(account.id, "owner");
            profiles.put(id, profile);
        } else if (!manage(profile.members.get(account.id))) throw refuse(403, "forbidden");
        for (String field : List.of("inn", "kpp", "address", "director", "phone", "email", "bank", "tariffs"))
            profile.card.put(field, body.optString(field).trim());
        profile.card.put("name", name);
        changed();
        return MessengerServer.ok(o("profile", profileJson(profile, profile.members.get(account.id))));
    }

    MessengerServer.Reply notices(MessengerServer.Account account, String profile) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = notices.size() - 1; i >= 0; i--) {
            JSONObject notice = notices.get(i);
            if (!notice.optString("account").equals(account.id)) continue;
            if (profile != null && !profile.isEmpty() && !notice.optString("profile").equals(profile)) continue;
            JSONObject shown = new JSONObject(notice.toString());
            shown.remove("account");
            Profile company = profiles.get(notice.optString("profile"));
            String role = profileRole(account, notice.optString("profile"));
            if (company != null && role != null) shown.put("card", profileJson(company, role));
            out.put(shown);
        }
        return MessengerServer.ok(o("notices", out));
    }

    /** The business feature gate: on once the account has a company or a shared group, the finance view with a contract. */
    MessengerServer.Reply access(MessengerServer.Account account) throws Exception {
        boolean enabled = false, finance = false;
        for (Profile profile : profiles.values()) enabled |= profile.members.containsKey(account.id);
        for (Folder folder : sets.values()) {
            String role = setRole(account, folder);
            enabled |= role != null;
            finance |= role != null && folder.contract;
        }
        return MessengerServer.ok(o("enabled", enabled, "financePilot", finance));
    }

    MessengerServer.Reply marks(MessengerServer.Account account, String profile) throws Exception {
        if (!"owner".equals(profileRole(account, profile))) throw refuse(403, "forbidden");
        return MessengerServer.ok(o("marks", profiles.get(profile).marks));
    }

    // ---------------------------------------------------------------- cabinet list

    MessengerServer.Reply list(MessengerServer.Account account, Map<String, String> query) throws Exception {
        String profile = query.get("profile"), set = query.get("set"), role;
        List<Folder> shown = new ArrayList<>();
        if (set != null) {
            Folder folder = readable(account, set);
            role = setRole(account, folder);
            shown.add(folder);
        } else {
            role = profileRole(account, profile);
            if (role == null) throw refuse(403, "forbidden");
            for (Folder folder : sets.values())
                if (folder.profile.equals(profile) || profile.equals(folder.counterpartyProfile)) shown.add(folder);
        }
        String current = String.valueOf(version);
        if (current.equals(query.get("version"))) return MessengerServer.ok(o("unchanged", true));
        Set<String> ids = new HashSet<>();
        JSONArray setList = new JSONArray(), docList = new JSONArray(), batchList = new JSONArray();
        for (Folder folder : shown) { ids.add(folder.id); setList.put(setJson(account, folder)); }
        for (Doc doc : documents.values()) {
            if (!listed(doc)) continue;
            if (doc.set == null ? set == null && doc.profile.equals(profile) : ids.contains(doc.set)) docList.put(docJson(account, doc));
        }
        for (Batch batch : batches.values()) if (ids.contains(batch.set)) batchList.put(o("id", batch.id, "set_id", batch.set, "number", batch.number));
        return MessengerServer.ok(o("role", role, "version", current, "documents", docList, "sets", setList, "batches", batchList));
    }

    /** Groups and contracts other companies share with the caller. */
    MessengerServer.Reply shared(MessengerServer.Account account) throws Exception {
        JSONArray out = new JSONArray();
        for (Folder folder : sets.values()) {
            String role = folder.shared.get(account.id);
            if (role == null || profileRole(account, folder.profile) != null) continue;
            Profile company = profiles.get(folder.profile);
            out.put(o("id", folder.id, "title", folder.title, "profile", folder.profile, "role", role,
                    "contract", folder.contract, "company", company == null ? "" : company.card.optString("name")));
        }
        return MessengerServer.ok(o("sets", out));
    }

    /** One document with its group, for pages that open a document by id (finance entries, chat files). */
    MessengerServer.Reply document(MessengerServer.Account account, String id) throws Exception {
        Doc doc = doc(account, id);
        if (doc.staged) throw refuse(404, "not_found");
        Folder folder = doc.set == null ? null : sets.get(doc.set);
        boolean answer = folder != null && folder.contract && folder.counterpartyProfile != null
                && write(profileRole(account, folder.counterpartyProfile)) && profileRole(account, folder.profile) == null;
        return MessengerServer.ok(o("document", docJson(account, doc), "set", folder == null ? JSONObject.NULL : setJson(account, folder),
                "canAnswer", answer));
    }

    // ---------------------------------------------------------------- upload and download

    MessengerServer.Reply begin(MessengerServer.Account account, JSONObject body) throws Exception {
        String key = account.id + ":" + body.optString("request");
        UUID.fromString(body.optString("request"));
        String known = requests.get(key);
        if (known != null) {
            Upload upload = uploads.get(known);
            return MessengerServer.ok(o("id", known, "complete", upload == null || upload.finished));
        }
        long size = body.optLong("size");
        String name = body.optString("name"), sha = body.optString("sha"), kind = body.optString("kind", "document");
        if (size < 1 || size > MAX || !sha.matches("[a-f0-9]{64}") || name.trim().isEmpty() || name.length() > 160
                || name.chars().anyMatch(c -> c < 32 || c == '/' || c == '\\') || !KINDS.contains(kind))
            throw refuse(400, "invalid_upload");
        if (!body.optBoolean("edit")) {
            String profile = body.optString("profile");
            if (body.isNull("set")) {
                if (!write(profileRole(account, profile))) throw refuse(403, "forbidden");
            } else {
                Folder folder = folder(body.optString("set"));
                String role = setRole(account, folder);
                if (!write(role) && !"contributor".equals(role)) throw refuse(403, "forbidden");
                if (!profile.equals(folder.profile) && !profile.equals(folder.counterpartyProfile)) throw refuse(400, "profile");
            }
            String batch = body.optString("batch");
            if (!batch.isEmpty() && !batch.equals("new") && (body.isNull("set") || !batches.containsKey(batch)
                    || !batches.get(batch).set.equals(body.optString("set")))) throw refuse(400, "batch");
        }
        String id = UUID.randomUUID().toString();
        uploads.put(id, new Upload(id, account.id, body, (int) ((size + CHUNK - 1) / CHUNK)));
        requests.put(key, id);
        return MessengerServer.ok(o("id", id));
    }

    MessengerServer.Reply put(MessengerServer.Account account, JSONObject body) throws Exception {
        Upload upload = uploads.get(body.optString("id"));
        if (upload == null || !upload.account.equals(account.id)) throw refuse(404, "not_found");
        if (upload.finished) throw refuse(409, "complete");
        int index = body.optInt("index", -1);
        long size = upload.begin.optLong("size");
        if (index < 0 || index >= upload.chunks.length) throw refuse(400, "index");
        byte[] data = Base64.getDecoder().decode(body.optString("data"));
        if (data.length != Math.min(CHUNK, size - (long) index * CHUNK)) throw refuse(400, "chunk_size");
        upload.chunks[index] = data;
        return MessengerServer.ok();
    }

    MessengerServer.Reply finish(MessengerServer.Account account, JSONObject body) throws Exception {
        Upload upload = uploads.get(body.optString("id"));
        if (upload == null || !upload.account.equals(account.id)) throw refuse(404, "not_found");
        if (upload.finished) return MessengerServer.ok();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : upload.chunks) { if (chunk == null) throw refuse(400, "missing_chunk"); all.write(chunk); }
        byte[] bytes = all.toByteArray();
        JSONObject begin = upload.begin;
        if (bytes.length != begin.optLong("size") || !sha(bytes).equals(begin.optString("sha"))) throw refuse(400, "checksum");
        Doc doc = new Doc(upload.id);
        doc.bytes = bytes; doc.sha = begin.optString("sha"); doc.mime = begin.optString("mime", "application/octet-stream");
        doc.name = begin.optString("name"); doc.uploader = account.id; doc.savedBy = display(account);
        doc.staged = begin.optBoolean("edit");
        doc.profile = begin.optString("profile");
        doc.set = begin.isNull("set") || doc.staged ? null : begin.optString("set");
        Folder folder = doc.set == null ? null : sets.get(doc.set);
        if (folder != null) doc.profile = folder.profile;
        kind(doc, begin.optString("kind", "document"));
        JSONObject source = begin.optJSONObject("source");
        if (source != null) doc.source = source;
        doc.seen.add(account.id);
        String batch = begin.optString("batch");
        if (folder != null && batch.equals("new")) batch = newBatch(folder.id).id;
        if (folder != null && !batch.isEmpty()) doc.batches.add(batch);
        if (begin.optBoolean("autoName") && !doc.batches.isEmpty()) doc.name = autoName(doc);
        documents.put(doc.id, doc);
        upload.chunks[0] = null;
        upload.finished = true;
        changed();
        if (!doc.staged) {
            noticeOthers(account, doc.profile, folder, "Новый документ «" + doc.name + "»"
                    + (folder == null ? "" : " в группе «" + folder.title + "»"), doc.id);
            if (folder != null) log(account, folder, "file", "Документ", doc.name, "businessFile", doc.id);
        }
        return MessengerServer.ok();
    }

    /** Invoices start unpaid and to be paid; other kinds start to be checked. */
    static void kind(Doc doc, String kind) {
        doc.kind = kind;
        if (kind.equals("invoice")) {
            if (!doc.state.equals("paid")) { doc.state = "unpaid"; doc.action = "pay"; }
            return;
        }
        if (!kind.equals("act")) doc.state = "";
        if (!doc.action.equals("reviewed")) doc.action = "other";
    }

    Batch newBatch(String set) {
        int number = 0;
        for (Batch batch : batches.values()) if (batch.set.equals(set)) number = Math.max(number, batch.number);
        Batch batch = new Batch(UUID.randomUUID().toString(), set, number + 1);
        batches.put(batch.id, batch);
        return batch;
    }

    /** "Счёт №2.pdf": the kind's label, the first batch number and the original extension. */
    String autoName(Doc doc) {
        int dot = doc.name.lastIndexOf('.');
        String extension = dot > 0 ? doc.name.substring(dot) : "";
        return LABELS.get(doc.kind) + " №" + batches.get(doc.batches.get(0)).number + extension;
    }

    MessengerServer.Reply chunk(MessengerServer.Account account, String id, String index) throws Exception {
        Doc doc = doc(account, id);
        int n = Integer.parseInt(index);
        int from = n * CHUNK;
        if (n < 0 || from >= doc.bytes.length) throw refuse(400, "index");
        int to = Math.min(doc.bytes.length, from + CHUNK);
        byte[] part = java.util.Arrays.copyOfRange(doc.bytes, from, to);
        return MessengerServer.ok(o("data", Base64.getEncoder().encodeToString(part)));
    }

    static String sha(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    // ---------------------------------------------------------------- document mutations

    MessengerServer.Reply update(MessengerServer.Account account, JSONObject body) throws Exception {
        Doc doc = current(account, body, true);
        String name = body.optString("name", doc.name).trim(), kind = body.optString("kind", doc.kind);
        if (name.isEmpty() || name.length() > 160 || !KINDS.contains(kind)) throw refuse(400, "invalid");
        String set = body.isNull("set") ? null : body.optString("set");
        if (set != null) {
            Folder target = folder(set);
            if (!write(setRole(account, target)) || !(target.profile.equals(doc.profile) || doc.set != null && sets.get(doc.set) == target))
                throw refuse(403, "forbidden");
        }
        boolean moved = set == null ? doc.set != null : !set.equals(doc.set);
        List<String> links = new ArrayList<>();
        JSONArray given = body.optJSONArray("batches");
        if (given != null) for (int i = 0; i < given.length(); i++) {
            Batch batch = batches.get(given.optString(i));
            if (batch == null || !batch.set.equals(set)) throw refuse(400, "batch");
            links.add(batch.id);
        } else if (!moved) links.addAll(doc.batches);
        if (body.optBoolean("newBatch") && set != null) links.add(newBatch(set).id);
        doc.name = name;
        doc.set = set;
        doc.batches.clear(); doc.batches.addAll(links);
        String before = doc.kind;
        doc.kind = kind;
        if (!before.equals(kind)) kind(doc, kind);
        if (kind.equals("invoice") && body.has("state")) {
            doc.state = body.optString("state").equals("paid") ? "paid" : "unpaid";
            doc.action = doc.state.equals("paid") ? "paid" : "pay";
        }
        if (body.optBoolean("autoName") && !doc.batches.isEmpty()) doc.name = autoName(doc);
        doc.revision++;
        changed();
        return MessengerServer.ok();
    }

    /** Two loose documents dropped on each other become a new group holding both. */
    MessengerServer.Reply link(MessengerServer.Account account, JSONObject body) throws Exception {
        Doc dragged = current(account, body, true);
        Doc target = doc(account, body.optString("target", null));
        if (body.optInt("targetRevision", -1) != target.revision) throw refuse(409, "stale_revision");
        if (!write(docRole(account, target)) || dragged.set != null || target.set != null || !dragged.profile.equals(target.profile))
            throw refuse(403, "forbidden");
        String id = body.optString("newSet");
        UUID.fromString(id);
        if (sets.containsKey(id)) throw refuse(409, "exists");
        String title = body.optString("title", "Документы").trim();
        Folder folder = new Folder(id, target.profile, title.isEmpty() ? "Документы" : title);
        sets.put(id, folder);
        for (Doc doc : List.of(dragged, target)) { doc.set = id; doc.batches.clear(); doc.revision++; }
        changed();
        return MessengerServer.ok();
    }

    MessengerServer.Reply seen(MessengerServer.Account account, JSONObject body) throws Exception {
        Doc doc = current(account, body, false);
        if (doc.seen.add(account.id)) changed();
        return MessengerServer.ok();
    }

    /**
     * Invoices: paid / unpaid (paid waits for a receipt). Acts of a contract: accept / reject, which
     * the other party answers. Anything else: review.
     */
    MessengerServer.Reply workflow(MessengerServer.Account account, JSONObject body) throws Exception {
        Doc doc = current(account, body, true);
        String action = body.optString("action");
        Folder folder = doc.set == null ? null : sets.get(doc.set);
        switch (action) {
            case "paid": case "unpaid":
                if (!doc.kind.equals("invoice")) throw refuse(400, "action");
                doc.state = action; doc.action = action.equals("paid") ? "paid" : "pay";
                doc.receiptStatus = action.equals("paid") ? "waiting" : "";
                break;
            case "accept": case "reject":
                if (!doc.kind.equals("act")) throw refuse(400, "action");
                doc.state = action.equals("accept") ? "accepted" : "rejected";
                doc.needsCorrection = action.equals("reject");
                doc.action = action.equals("accept") ? "reviewed" : "other";
                break;
            case "review":
                doc.action = "reviewed"; doc.needsCorrection = false;
                break;
            default: throw refuse(400, "action");
        }
        doc.revision++;
        changed();
        String text = action.equals("accept") ? "Акт принят" : action.equals("reject") ? "Акт возвращён на исправление"
                : action.equals("paid") ? "Счёт оплачен" : action.equals("unpaid") ? "Счёт не оплачен" : "Документ проверен";
        noticeOthers(account, doc.profile, folder, text + ": «" + doc.name + "»", doc.id);
        if (folder != null) log(account, folder, "entry", text, body.optString("comment"), "businessEntry", doc.id);
        return MessengerServer.ok();
    }

    MessengerServer.Reply delete(MessengerServer.Account account, JSONObject body) throws Exception {
        Doc doc = current(account, body, false);
        if (!docJson(account, doc).optBoolean("canDelete")) throw refuse(403, "forbidden");
        remove(doc);
        changed();
        return MessengerServer.ok();
    }

    void remove(Doc doc) {
        documents.remove(doc.id);
        for (Doc other : new ArrayList<>(documents.values())) if (doc.id.equals(other.copyOf)) documents.remove(other.id);
    }

    /** Links an uploaded file as the signed copy of a document or of a contract slot, or as the receipt of an invoice. */
    MessengerServer.Reply attachCopy(MessengerServer.Account account, JSONObject body) throws Exception {
        Doc file = doc(account, body.optString("file", null));
        if (!account.id.equals(file.uploader) || file.staged) throw refuse(403, "forbidden");
        String kind = body.optString("kind");
        if (body.has("document")) {
            Doc target = doc(account, body.optString("document"));
            if (kind.equals("receipt")) {
                if (!target.kind.equals("invoice")) throw refuse(400, "receipt");
                target.receiptStatus = "";
                target.revision++;
                file.kind = "payment";
                file.source = new JSONObject(file.source.toString()).put("receiptFor", target.name);
            } else if (kind.equals("signed")) {
                file.copyOf = target.id; file.state = "signed"; file.set = target.set; file.profile = target.profile;
            } else throw refuse(400, "kind");
        } else {
            Folder folder = contract(account, body.optString("set", null));
            String slot = body.optString("slot");
            if (!kind.equals("signed") || !(slot.equals("contract") || slot.equals("consent") && folder.consent)) throw refuse(400, "slot");
            file.slot = slot; file.set = folder.id; file.profile = folder.profile; file.state = "signed";
            log(account, folder, "file", "Подписанная копия", slot.equals("contract") ? folder.contractTitle : "Согласие на обработку данных",
                    "businessFile", file.id);
        }
        changed();
        return MessengerServer.ok();
    }

    /** Replaces a document's content by the caller's staged upload. */
    MessengerServer.Reply commitEdit(MessengerServer.Account account, JSONObject body) throws Exception {
        Doc doc = current(account, body, true);
        Doc staged = documents.get(body.optString("staged"));
        if (staged == null || !staged.staged || !account.id.equals(staged.uploader)) throw refuse(404, "not_found");
        doc.bytes = staged.bytes; doc.sha = staged.sha; doc.mime = staged.mime;
        documents.remove(staged.id);
        doc.revision++;
        doc.seen.clear(); doc.seen.add(account.id);
        changed();
        noticeOthers(account, doc.profile, doc.set == null ? null : sets.get(doc.set), "Изменён документ «" + doc.name + "»", doc.id);
        return MessengerServer.ok();
    }

    /** Lays stamp and signature images onto a document's PDF, or onto the contract (a new saved version). */
    MessengerServer.Reply stamp(MessengerServer.Account account, JSONObject body) throws Exception {
        String key = account.id + ":" + body.optString("request");
        UUID.fromString(body.optString("request"));
        if (requests.containsKey(key)) return MessengerServer.ok();
        JSONArray marks = body.optJSONArray("marks");
        if (marks == null || marks.length() < 1 || marks.length() > 12) throw refuse(400, "marks");
        if (body.has("id")) {
            Doc doc = current(account, body, true);
            if (!"application/pdf".equals(doc.mime)) throw refuse(400, "not_pdf");
            doc.bytes = Pdf.stamp(doc.bytes, marks);
            doc.sha = sha(doc.bytes);
            doc.revision++;
            doc.seen.clear(); doc.seen.add(account.id);
            requests.put(key, doc.id);
        } else {
            Folder folder = contract(account, body.optString("set", null));
            if (!write(setRole(account, folder))) throw refuse(403, "forbidden");
            String previous = body.isNull("previous") ? null : body.optString("previous", null);
            if (body.optInt("contractRevision", -1) != folder.contractRevision || !java.util.Objects.equals(previous, folder.saved))
                throw refuse(409, "stale_revision");
            Doc base = folder.saved == null ? null : documents.get(folder.saved);
            Doc saved = new Doc(UUID.randomUUID().toString());
            saved.bytes = Pdf.stamp(base == null ? contractPdf(folder) : base.bytes, marks);
            saved.sha = sha(saved.bytes); saved.mime = "application/pdf"; saved.name = folder.contractTitle + ".pdf";
            saved.kind = "contract"; saved.set = folder.id; saved.profile = folder.profile; saved.hidden = true;
            saved.uploader = account.id; saved.savedBy = display(account); saved.seen.add(account.id);
            documents.put(saved.id, saved);
            if (base != null) documents.remove(base.id);
            folder.saved = saved.id;
            requests.put(key, saved.id);
            log(account, folder, "revision", "Договор подписан", display(account), "businessRevision", folder.contractRevision);
            noticeOthers(account, folder.profile, folder, "Договор «" + folder.contractTitle + "» подписан", saved.id);
        }
        changed();
        return MessengerServer.ok();
    }

    MessengerServer.Reply copies(MessengerServer.Account account, Map<String, String> query) throws Exception {
        JSONArray out = new JSONArray();
        if (query.containsKey("document")) {
            Doc doc = doc(account, query.get("document"));
            for (Doc copy : documents.values()) if (doc.id.equals(copy.copyOf)) out.put(docJson(account, copy));
        } else {
            Folder folder = contract(account, query.get("set"));
            for (Doc copy : documents.values())
                if (folder.id.equals(copy.set) && query.getOrDefault("slot", "").equals(copy.slot)) out.put(docJson(account, copy));
        }
        return MessengerServer.ok(o("documents", out));
    }

    // ---------------------------------------------------------------- groups

    MessengerServer.Reply createSet(MessengerServer.Account account, JSONObject body) throws Exception {
        String id = body.optString("id"), profile = body.optString("profile"), title = body.optString("title").trim();
        UUID.fromString(id);
        if (!write(profileRole(account, profile))) throw refuse(403, "forbidden");
        if (title.isEmpty() || title.length() > 160) throw refuse(400, "title");
        Folder existing = sets.get(id);
        if (existing != null) {
            if (!existing.profile.equals(profile)) throw refuse(409, "exists");
            return MessengerServer.ok();
        }
        sets.put(id, new Folder(id, profile, title));
        changed();
        return MessengerServer.ok();
    }

    MessengerServer.Reply renameSet(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = folder(body.optString("id"));
        if (folder.contract ? !canDeleteContract(account, folder) : !write(setRole(account, folder))) throw refuse(403, "forbidden");
        if (!folder.title.equals(body.optString("oldTitle"))) throw refuse(409, "stale_title");
        String title = body.optString("title").trim();
        if (title.isEmpty() || title.length() > 160) throw refuse(400, "title");
        folder.title = title;
        changed();
        return MessengerServer.ok();
    }

    /** The documents a group holds now must be exactly the ones the caller saw, at the same revisions. */
    List<Doc> members(Folder folder, JSONArray seen) {
        List<Doc> out = new ArrayList<>();
        for (Doc doc : documents.values()) if (listed(doc) && folder.id.equals(doc.set)) out.add(doc);
        out.sort(Comparator.comparing(doc -> doc.id));
        if (seen == null || seen.length() != out.size()) throw refuse(409, "stale_group");
        for (int i = 0; i < out.size(); i++) {
            JSONObject item = seen.optJSONObject(i);
            if (item == null || !out.get(i).id.equals(item.optString("id")) || out.get(i).revision != item.optInt("revision", -1))
                throw refuse(409, "stale_group");
        }
        return out;
    }

    MessengerServer.Reply deleteSet(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = folder(body.optString("id"));
        if (folder.contract || !manage(profileRole(account, folder.profile))) throw refuse(403, "forbidden");
        if (!folder.title.equals(body.optString("oldTitle"))) throw refuse(409, "stale_title");
        members(folder, body.optJSONArray("documents"));
        dropFolder(folder);
        changed();
        return MessengerServer.ok();
    }

    void dropFolder(Folder folder) {
        for (Doc doc : new ArrayList<>(documents.values())) if (folder.id.equals(doc.set)) documents.remove(doc.id);
        batches.values().removeIf(batch -> batch.set.equals(folder.id));
        sets.remove(folder.id);
    }

    /** Moves a group's documents into a contract group; their batches continue the contract's numbering. */
    MessengerServer.Reply attachSet(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = folder(body.optString("id"));
        Folder target = folder(body.optString("target"));
        if (folder.contract || !target.contract || !write(setRole(account, folder)) || !write(setRole(account, target)))
            throw refuse(403, "forbidden");
        if (!folder.title.equals(body.optString("oldTitle"))) throw refuse(409, "stale_title");
        List<Doc> moving = members(folder, body.optJSONArray("documents"));
        int number = 0;
        for (Batch batch : batches.values()) if (batch.set.equals(target.id)) number = Math.max(number, batch.number);
        List<Batch> own = new ArrayList<>();
        for (Batch batch : batches.values()) if (batch.set.equals(folder.id)) own.add(batch);
        own.sort(Comparator.comparingInt(batch -> batch.number));
        for (Batch batch : own) { batches.remove(batch.id); batches.put(batch.id, new Batch(batch.id, target.id, ++number)); }
        for (Doc doc : moving) { doc.set = target.id; doc.profile = target.profile; doc.revision++; }
        for (Doc doc : documents.values()) if (folder.id.equals(doc.set)) doc.set = target.id;
        sets.remove(folder.id);
        changed();
        noticeOthers(account, target.profile, target, "К договору «" + target.contractTitle + "» добавлены документы группы «"
                + folder.title + "»", null);
        return MessengerServer.ok();
    }

    MessengerServer.Reply setMembers(MessengerServer.Account account, String set) throws Exception {
        Folder folder = folder(set);
        if (!"owner".equals(profileRole(account, folder.profile))) throw refuse(403, "forbidden");
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> member : folder.shared.entrySet()) {
            MessengerServer.Account user = server.accounts.get(member.getKey());
            out.put(o("user", member.getKey(), "name", user == null ? "" : display(user), "role", member.getValue()));
        }
        return MessengerServer.ok(o("members", out));
    }

    MessengerServer.Reply setAccess(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = folder(body.optString("set"));
        if (!"owner".equals(profileRole(account, folder.profile))) throw refuse(403, "forbidden");
        String role = body.optString("role");
        MessengerServer.Account user = server.accounts.get(body.optString("user"));
        if (user == null || user == account) throw refuse(404, "not_found");
        if (role.equals("remove")) folder.shared.remove(user.id);
        else if (role.equals("viewer") || role.equals("contributor")) {
            boolean fresh = folder.shared.put(user.id, role) == null;
            if (fresh) notice(user.id, folder.profile, display(account) + " открыл вам группу «" + folder.title + "»", folder, null, true);
        } else throw refuse(400, "role");
        changed();
        return MessengerServer.ok();
    }

    // ---------------------------------------------------------------- contracts

    /** A contract is a group of the company with the contract's fields; the other party is found by its ИНН. */
    MessengerServer.Reply createContract(MessengerServer.Account account, JSONObject body) throws Exception {
        String id = body.optString("id"), profile = body.optString("profile");
        UUID.fromString(id);
        if (!manage(profileRole(account, profile))) throw refuse(403, "forbidden");
        Folder existing = sets.get(id);
        if (existing != null) {
            if (!existing.profile.equals(profile)) throw refuse(409, "exists");
            return MessengerServer.ok(o("id", id));
        }
        String title = body.optString("title").trim(), number = body.optString("number").trim(), date = body.optString("date");
        String counterparty = body.optString("counterparty").trim(), inn = body.optString("counterpartyInn").trim();
        if (title.isEmpty() || title.length() > 160 || number.isEmpty() || counterparty.isEmpty()) throw refuse(400, "invalid");
        try { LocalDate.parse(date); } catch (Exception e) { throw refuse(400, "date"); }
        Folder folder = new Folder(id, profile, counterparty + " · " + title + " №" + number);
        folder.contract = true; folder.number = number; folder.date = date; folder.counterparty = counterparty;
        folder.contractTitle = title + " №" + number + " от " + LocalDate.parse(date).format(SHOWN);
        folder.consent = body.optBoolean("consent");
        if (!inn.isEmpty()) for (Profile other : profiles.values())
            if (!other.id.equals(profile) && inn.equals(other.card.optString("inn"))) { folder.counterpartyProfile = other.id; break; }
        JSONArray tariffs = body.optJSONArray("tariffs");
        for (int i = 0; tariffs != null && i < tariffs.length(); i++) {
            JSONObject tariff = tariffs.getJSONObject(i);
            BigDecimal price = new BigDecimal(tariff.optString("price").replace(',', '.'));
            if (tariff.optString("name").trim().isEmpty() || price.signum() <= 0) throw refuse(400, "tariff");
            folder.tariffs.put(o("id", UUID.randomUUID().toString(), "name", tariff.optString("name").trim(),
                    "unit", tariff.optString("unit"), "price", price.stripTrailingZeros().toPlainString()));
        }
        sets.put(id, folder);
        changed();
        log(account, folder, "revision", "Договор создан", folder.contractTitle, "businessRevision", folder.contractRevision);
        noticeOthers(account, profile, folder, "Новый договор «" + folder.contractTitle + "» с " + counterparty, null);
        return MessengerServer.ok(o("id", id));
    }

    MessengerServer.Reply savedContract(MessengerServer.Account account, String set) throws Exception {
        Folder folder = contract(account, set);
        Doc saved = folder.saved == null ? null : documents.get(folder.saved);
        return MessengerServer.ok(o("document", saved == null ? JSONObject.NULL : docJson(account, saved),
                "contractRevision", folder.contractRevision));
    }

    MessengerServer.Reply generated(MessengerServer.Account account, String set, boolean consent) throws Exception {
        Folder folder = contract(account, set);
        if (consent && !folder.consent) throw refuse(404, "not_found");
        byte[] bytes = consent ? consentPdf(folder) : contractPdf(folder);
        return pdfReply(bytes, consent ? "Согласие на обработку данных.pdf" : folder.contractTitle + ".pdf");
    }

    static MessengerServer.Reply pdfReply(byte[] bytes, String name) throws Exception {
        return MessengerServer.ok(o("data", Base64.getEncoder().encodeToString(bytes), "size", bytes.length, "sha", sha(bytes),
                "mime", "application/pdf", "name", name));
    }

    String companyLine(String profile) {
        Profile company = profiles.get(profile);
        if (company == null) return "";
        JSONObject card = company.card;
        StringBuilder out = new StringBuilder(card.optString("name"));
        if (!card.optString("inn").isEmpty()) out.append(", ИНН ").append(card.optString("inn"));
        if (!card.optString("kpp").isEmpty()) out.append(", КПП ").append(card.optString("kpp"));
        if (!card.optString("address").isEmpty()) out.append(", ").append(card.optString("address"));
        if (!card.optString("director").isEmpty()) out.append(", в лице ").append(card.optString("director"));
        return out.toString();
    }

    byte[] contractPdf(Folder folder) throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add("Исполнитель: " + companyLine(folder.profile));
        lines.add("Заказчик: " + (folder.counterpartyProfile == null ? folder.counterparty : companyLine(folder.counterpartyProfile)));
        lines.add("");
        lines.add("1. Исполнитель выполняет работы по заданию Заказчика, Заказчик принимает их по актам выполненных работ и оплачивает по расценкам раздела 2.");
        lines.add("2. Расценки:");
        for (int i = 0; i < folder.tariffs.length(); i++) {
            JSONObject tariff = folder.tariffs.getJSONObject(i);
            lines.add("   " + (i + 1) + ". " + tariff.optString("name") + " — " + tariff.optString("price") + " руб. за " + tariff.optString("unit"));
        }
        if (folder.tariffs.length() == 0) lines.add("   Расценки согласуются актами выполненных работ.");
        lines.add("3. Изменения договора оформляются дополнительными соглашениями.");
        lines.add("");
        lines.add("Исполнитель ____________________        Заказчик ____________________");
        return Pdf.text(folder.contractTitle, lines);
    }

    byte[] consentPdf(Folder folder) throws Exception {
        Profile company = profiles.get(folder.profile);
        return Pdf.text("Согласие на обработку персональных данных", List.of(
                "Представитель " + folder.counterparty + " даёт " + (company == null ? "" : company.card.optString("name"))
                        + " согласие на обработку персональных данных в целях исполнения договора «" + folder.contractTitle + "».",
                "Согласие действует до окончания срока действия договора и может быть отозвано письменно.",
                "", "Подпись ____________________"));
    }

    MessengerServer.Reply deleteContract(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = contract(account, body.optString("id"));
        if (!canDeleteContract(account, folder)) throw refuse(403, "forbidden");
        if (body.optInt("contractRevision", -1) != folder.contractRevision) throw refuse(409, "stale_revision");
        noticeOthers(account, folder.profile, folder, "Договор «" + folder.contractTitle + "» удалён", null);
        dropFolder(folder);
        chats.values().removeIf(folder.id::equals);
        changed();
        return MessengerServer.ok();
    }

    MessengerServer.Reply viewers(MessengerServer.Account account, String set) throws Exception {
        Folder folder = contract(account, set);
        if (!canDeleteContract(account, folder)) throw refuse(403, "forbidden");
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> member : folder.shared.entrySet()) {
            if (!member.getValue().equals("viewer")) continue;
            MessengerServer.Account user = server.accounts.get(member.getKey());
            out.put(o("user", member.getKey(), "name", user == null ? "" : display(user)));
        }
        return MessengerServer.ok(o("viewers", out));
    }

    MessengerServer.Reply contractAccess(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = contract(account, body.optString("set"));
        if (!canDeleteContract(account, folder)) throw refuse(403, "forbidden");
        if (body.optString("role").equals("remove")) folder.shared.remove(body.optString("user"));
        else if (body.optString("role").equals("viewer")) {
            MessengerServer.Account user = null;
            for (MessengerServer.Account candidate : server.accounts.values())
                if (!candidate.email.isEmpty() && candidate.email.equalsIgnoreCase(body.optString("email").trim())) user = candidate;
            if (user == null || user == account) throw refuse(404, "not_found");
            if (folder.shared.put(user.id, "viewer") == null)
                notice(user.id, folder.profile, display(account) + " открыл вам договор «" + folder.contractTitle + "»", folder, null, true);
        } else throw refuse(400, "role");
        changed();
        return MessengerServer.ok();
    }

    MessengerServer.Reply createContext(MessengerServer.Account account, String set) throws Exception {
        Folder folder = contract(account, set);
        return MessengerServer.ok(o("title", folder.contractTitle, "nextActNumber", folder.nextAct, "date", folder.date,
                "revision", folder.contractRevision, "tariffs", folder.tariffs, "nextInvoiceNumber", folder.nextInvoice,
                "nextSupplementNumber", folder.nextSupplement));
    }

    /** The works a company has priced: its card's price list and its contracts' tariffs. */
    MessengerServer.Reply workCatalog(MessengerServer.Account account, String profile) throws Exception {
        if (profileRole(account, profile) == null) throw refuse(403, "forbidden");
        Map<String, JSONObject> works = new LinkedHashMap<>();
        for (String line : profiles.get(profile).card.optString("tariffs").split("\n")) {
            String[] parts = line.split("\\|", -1);
            if (parts.length == 4 && !parts[1].trim().isEmpty()) works.putIfAbsent(parts[1].trim(), o("name", parts[1].trim(), "unit", parts[2].trim()));
        }
        for (Folder folder : sets.values()) if (folder.contract && (folder.profile.equals(profile) || profile.equals(folder.counterpartyProfile)))
            for (int i = 0; i < folder.tariffs.length(); i++) {
                JSONObject tariff = folder.tariffs.getJSONObject(i);
                works.putIfAbsent(tariff.optString("name"), o("name", tariff.optString("name"), "unit", tariff.optString("unit")));
            }
        return MessengerServer.ok(o("works", new JSONArray(works.values())));
    }

    /**
     * An act, a supplement or an invoice made from the contract: a preview answers the PDF, a save
     * stores it in the contract group (once per request id).
     */
    MessengerServer.Reply createDocument(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = contract(account, body.optString("set"));
        if (!write(setRole(account, folder))) throw refuse(403, "forbidden");
        boolean preview = body.optBoolean("preview");
        String key = account.id + ":" + body.optString("request");
        UUID.fromString(body.optString("request"));
        if (!preview && requests.containsKey(key)) return MessengerServer.ok(o("id", requests.get(key)));
        if (body.optInt("revision", -1) != folder.contractRevision) throw refuse(409, "stale_revision");
        String kind = body.optString("kind");
        String date = body.optString("date");
        try { LocalDate.parse(date); } catch (Exception e) { throw refuse(400, "date"); }
        String shownDate = LocalDate.parse(date).format(SHOWN);
        List<String> lines = new ArrayList<>();
        lines.add("По договору: " + folder.contractTitle);
        lines.add("Исполнитель: " + companyLine(folder.profile));
        lines.add("Заказчик: " + (folder.counterpartyProfile == null ? folder.counterparty : companyLine(folder.counterpartyProfile)));
        lines.add("");
        String title, docKind, number;
        BigDecimal total = BigDecimal.ZERO;
        List<String> acts = new ArrayList<>();
        JSONArray agreed = new JSONArray();
        if (kind.equals("act")) {
            number = String.valueOf(folder.nextAct);
            title = "Акт выполненных работ №" + number + " от " + shownDate;
            docKind = "act";
            JSONArray items = body.optJSONArray("items");
            if (items == null || items.length() == 0) throw refuse(400, "items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String name = item.optString("name").trim(), unit = item.optString("unit");
                BigDecimal price = new BigDecimal(item.optString("price")), quantity = new BigDecimal(item.optString("quantity"));
                if (!item.optString("tariff").isEmpty()) {
                    JSONObject tariff = null;
                    for (int t = 0; t < folder.tariffs.length(); t++) if (folder.tariffs.getJSONObject(t).optString("id").equals(item.optString("tariff"))) tariff = folder.tariffs.getJSONObject(t);
                    if (tariff == null) throw refuse(409, "stale_revision");
                    name = tariff.optString("name"); unit = tariff.optString("unit"); price = new BigDecimal(tariff.optString("price"));
                } else agreed.put(o("id", UUID.randomUUID().toString(), "name", name, "unit", unit, "price", price.stripTrailingZeros().toPlainString()));
                if (name.isEmpty() || price.signum() <= 0 || quantity.signum() <= 0) throw refuse(400, "items");
                BigDecimal sum = price.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
                total = total.add(sum);
                lines.add((i + 1) + ". " + name + " — " + quantity.stripTrailingZeros().toPlainString() + " " + unit + " × "
                        + price.stripTrailingZeros().toPlainString() + " руб. = " + sum.toPlainString() + " руб.");
            }
            lines.add("Итого: " + total.setScale(2, RoundingMode.HALF_UP).toPlainString() + " руб.");
            if (!body.optString("remarks").trim().isEmpty()) lines.add("Замечания: " + body.optString("remarks").trim());
            if (body.optBoolean("priceAgreement") && agreed.length() > 0) lines.add("Расценки новых работ согласованы этим актом.");
            JSONArray photos = body.optJSONArray("photos");
            if (photos != null && photos.length() > 0) lines.add("Приложение: фотографии выполненных работ, " + photos.length() + " шт.");
        } else if (kind.equals("supplement")) {
            number = body.optString("number").trim();
            if (number.isEmpty()) throw refuse(400, "number");
            title = "Дополнительное соглашение №" + number + " от " + shownDate;
            docKind = "contract";
            if (!body.optString("place").trim().isEmpty()) lines.add("Место заключения: " + body.optString("place").trim());
            JSONArray changes = body.optJSONArray("changes");
            if (changes == null || changes.length() == 0) throw refuse(400, "changes");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                lines.add((i + 1) + ". Пункт " + change.optString("point") + " изложить в новой редакции: «" + change.optString("next")
                        + "» (действующая редакция: «" + change.optString("previous") + "»).");
            }
            if (!body.optString("attachment").trim().isEmpty()) lines.add("Приложение: " + body.optString("attachment").trim());
        } else if (kind.equals("invoice")) {
            number = String.valueOf(folder.nextInvoice);
            title = "Счёт на оплату №" + number + " от " + shownDate;
            docKind = "invoice";
            JSONArray basis = body.optJSONArray("acts");
            for (int i = 0; basis != null && i < basis.length(); i++) {
                Doc act = documents.get(basis.optString(i));
                if (act == null || !act.kind.equals("act") || !folder.id.equals(act.set)) throw refuse(409, "stale_revision");
                if (!act.state.equals("accepted")) throw refuse(400, "act_not_accepted");
                acts.add(act.id);
                total = total.add(new BigDecimal(act.total.isEmpty() ? "0" : act.total));
                lines.add("Основание: " + act.name.replaceFirst("\\.pdf$", "") + " — " + act.total + " руб.");
            }
            if (acts.isEmpty()) {
                total = new BigDecimal(body.optString("amount", "0").replace(',', '.'));
                if (total.signum() <= 0) throw refuse(400, "amount");
                lines.add("Назначение: " + (body.optString("purpose").trim().isEmpty() ? "Аванс по договору" : body.optString("purpose").trim()));
            }
            lines.add("К оплате: " + total.setScale(2, RoundingMode.HALF_UP).toPlainString() + " руб.");
            Profile company = profiles.get(folder.profile);
            if (company != null && !company.card.optString("bank").isEmpty()) lines.add("Реквизиты: " + company.card.optString("bank"));
        } else throw refuse(400, "kind");
        byte[] bytes = Pdf.text(title, lines);
        if (preview) return pdfReply(bytes, title + ".pdf");
        Doc doc = new Doc(UUID.randomUUID().toString());
        doc.bytes = bytes; doc.sha = sha(bytes); doc.mime = "application/pdf"; doc.name = title + ".pdf";
        doc.set = folder.id; doc.profile = folder.profile; doc.uploader = account.id; doc.savedBy = display(account);
        doc.source = o("title", "Создан по договору");
        kind(doc, docKind);
        doc.total = kind.equals("supplement") ? "" : total.setScale(2, RoundingMode.HALF_UP).toPlainString();
        doc.acts.addAll(acts);
        doc.seen.add(account.id);
        documents.put(doc.id, doc);
        requests.put(key, doc.id);
        if (kind.equals("act")) {
            folder.nextAct++;
            if (body.optBoolean("priceAgreement")) for (int i = 0; i < agreed.length(); i++) folder.tariffs.put(agreed.get(i));
        } else if (kind.equals("invoice")) folder.nextInvoice++;
        else folder.nextSupplement++;
        if (kind.equals("supplement") || body.optBoolean("priceAgreement") && agreed.length() > 0) folder.contractRevision++;
        changed();
        noticeOthers(account, folder.profile, folder, title + " по договору «" + folder.contractTitle + "»", doc.id);
        if (kind.equals("supplement")) log(account, folder, "revision", "Дополнительное соглашение", title, "businessRevision", folder.contractRevision);
        else log(account, folder, "entry", kind.equals("act") ? "Акт" : "Счёт", title, "businessEntry", doc.id);
        return MessengerServer.ok(o("id", doc.id));
    }

    /** A request for a document from the other party of a contract. */
    MessengerServer.Reply request(MessengerServer.Account account, JSONObject body) throws Exception {
        Folder folder = contract(account, body.optString("set"));
        String role = setRole(account, folder);
        if (role == null || role.equals("viewer")) throw refuse(403, "forbidden");
        String text = body.optString("text").trim();
        if (text.isEmpty() || text.length() > 1000) throw refuse(400, "text");
        String key = account.id + ":" + body.optString("request");
        UUID.fromString(body.optString("request"));
        if (requests.containsKey(key)) return MessengerServer.ok(o("id", requests.get(key)));
        String id = UUID.randomUUID().toString();
        requests.put(key, id);
        log(account, folder, "request", "Запрос документа", text, "businessWorkspace", id);
        noticeOthers(account, folder.profile, folder, display(account) + " запрашивает документ: " + text, null);
        changed();
        return MessengerServer.ok(o("id", id));
    }

    // ---------------------------------------------------------------- finance view

    /** The acts and invoices of a contract from one party's side, and the requests between the parties. */
    MessengerServer.Reply finance(MessengerServer.Account account, String contract, String profile) throws Exception {
        Folder folder = contract(account, contract);
        String role = profileRole(account, profile);
        boolean owner = profile != null && profile.equals(folder.profile), other = profile != null && profile.equals(folder.counterpartyProfile);
        if (!(owner || other) || role == null && !(owner && folder.shared.containsKey(account.id))) throw refuse(403, "forbidden");
        JSONArray entries = new JSONArray(), requestList = new JSONArray();
        for (Doc doc : documents.values()) {
            if (!listed(doc) || !folder.id.equals(doc.set) || !(doc.kind.equals("act") || doc.kind.equals("invoice"))) continue;
            if (!doc.source.optString("title").equals("Создан по договору")) continue;
            entries.put(o("id", doc.id, "kind", doc.kind, "state", doc.state, "revision", doc.revision,
                    "data", o("title", doc.name.replaceFirst("\\.pdf$", ""), "acts", new JSONArray(doc.acts), "total", doc.total)));
        }
        for (JSONObject item : folder.log) if (item.optString("kind").equals("request"))
            requestList.put(o("id", item.optString("businessWorkspace"), "text", item.optString("comment"),
                    "author", item.optString("authorName"), "created", item.optLong("created")));
        boolean maker = owner && write(role);
        Profile company = profiles.get(profile);
        return MessengerServer.ok(o("canCreateAct", maker, "canCreateInvoice", maker, "invoiceBasis", "acts",
                "entries", entries, "requests", requestList, "contract", setJson(account, folder),
                "profile", o("id", profile, "name", company == null ? "" : company.card.optString("name"),
                        "contractRole", owner ? "Исполнитель" : "Заказчик", "role", role == null ? "viewer" : role)));
    }

    /** The business events of a group chat linked to a contract. */
    MessengerServer.Reply financeChat(MessengerServer.Account account, String group) throws Exception {
        String contract = group == null ? null : chats.get(group);
        Folder folder = contract == null ? null : sets.get(contract);
        JSONArray events = new JSONArray(), sides = new JSONArray();
        if (folder != null && setRole(account, folder) != null) {
            for (String id : new String[] {folder.profile, folder.counterpartyProfile}) {
                String role = profileRole(account, id);
                if (role != null) sides.put(o("id", id, "name", profiles.get(id).card.optString("name"),
                        "contractRole", id.equals(folder.profile) ? "Исполнитель" : "Заказчик", "role", role));
            }
            for (JSONObject item : folder.log) {
                JSONObject event = o("id", item.optString("id"), "created", item.optLong("created"), "text", item.optString("text"),
                        "outgoing", item.optString("author").equals(account.id), "businessSender", item.optString("authorName"),
                        "businessRole", item.optString("role"), "businessLabel", item.optString("comment"),
                        "businessComment", "", "businessContract", folder.id);
                for (String key : new String[] {"businessEntry", "businessWorkspace", "businessRevision", "businessFile"})
                    if (item.has(key)) event.put(key, item.get(key));
                events.put(event);
            }
        } else folder = null;
        return MessengerServer.ok(o("contract", folder == null ? JSONObject.NULL : folder.id, "events", events, "profiles", sides));
    }

    // ---------------------------------------------------------------- accountant notes

    MessengerServer.Reply notes(MessengerServer.Account account, String profile, String id) throws Exception {
        byte[] basis = notesBasis(account, profile, id);
        JSONObject stored = notes.get(profile + ":" + id);
        return MessengerServer.ok(o("strokes", stored == null ? new JSONArray() : stored.getJSONArray("strokes"),
                "basis", sha(basis), "revision", stored == null ? 0 : stored.getInt("revision")));
    }

    MessengerServer.Reply notesPdf(MessengerServer.Account account, Map<String, String> query) throws Exception {
        String profile = query.get("profile"), id = query.get("id");
        byte[] basis = notesBasis(account, profile, id);
        JSONObject stored = notes.get(profile + ":" + id);
        if (stored == null || !sha(basis).equals(query.get("basis")) || !String.valueOf(stored.getInt("revision")).equals(query.get("revision")))
            throw refuse(409, "stale_notes");
        Doc doc = documents.get(id);
        String mime = doc == null ? "application/pdf" : doc.mime;
        byte[] bytes = Pdf.notes(basis, mime, stored.getJSONArray("strokes"));
        return MessengerServer.ok(o("data", Base64.getEncoder().encodeToString(bytes), "size", bytes.length, "sha", sha(bytes),
                "mime", "application/pdf"));
    }

    /** The file notes are drawn on: a document, or the contract (saved or generated) or the consent of a group. */
    byte[] notesBasis(MessengerServer.Account account, String profile, String id) throws Exception {
        if (id == null) throw refuse(404, "not_found");
        if (id.endsWith(":contract") || id.endsWith(":consent")) {
            Folder folder = contract(account, id.substring(0, id.lastIndexOf(':')));
            if (!profile.equals(folder.profile) && !profile.equals(folder.counterpartyProfile)) throw refuse(404, "not_found");
            if (id.endsWith(":consent")) return consentPdf(folder);
            Doc saved = folder.saved == null ? null : documents.get(folder.saved);
            return saved == null ? contractPdf(folder) : saved.bytes;
        }
        Doc doc = doc(account, id);
        Folder folder = doc.set == null ? null : sets.get(doc.set);
        if (!profile.equals(doc.profile) && (folder == null || !profile.equals(folder.counterpartyProfile))) throw refuse(404, "not_found");
        return doc.bytes;
    }

    // ---------------------------------------------------------------- operator

    /**
     * "business-notes <profile> <document id> <x1,y1,x2,y2,...> [page]": an accountant's pen stroke
     * (page fractions) on a document; "business-link <group id> <contract id>": links a group chat
     * to a contract, whose events the chat then shows; "business-mark <profile> <stamp|signature>
     * <picture file> <name>": adds a corporate stamp or signature to the company card's library.
     */
    @Override public String command(String[] words) throws Exception {
        if (words.length >= 4 && words[0].equals("business-notes")) {
            String key = words[1] + ":" + words[2];
            JSONObject stored = notes.computeIfAbsent(key, ignored -> o("strokes", new JSONArray(), "revision", 0));
            JSONArray points = new JSONArray();
            for (String value : words[3].split(",")) points.put(Double.parseDouble(value));
            stored.getJSONArray("strokes").put(o("page", words.length > 4 ? Integer.parseInt(words[4]) : 0, "points", points));
            stored.put("revision", stored.getInt("revision") + 1);
            return "notes " + key + " revision " + stored.getInt("revision");
        }
        if (words.length == 3 && words[0].equals("business-link")) {
            if (!sets.containsKey(words[2]) || !sets.get(words[2]).contract) return "no such contract";
            chats.put(words[1], words[2]);
            return "linked " + words[1] + " to " + words[2];
        }
        if (words.length >= 5 && words[0].equals("business-mark")) {
            Profile profile = profiles.get(words[1]);
            if (profile == null) return "no such company card";
            if (!List.of("stamp", "signature").contains(words[2])) return "a mark is a stamp or a signature";
            String id = UUID.randomUUID().toString();
            profile.marks.put(o("id", id, "kind", words[2], "name", String.join(" ", List.of(words).subList(4, words.length)),
                    "data", Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(words[3])))));
            return "mark " + id + " in " + words[1];
        }
        return null;
    }

    // ---------------------------------------------------------------- PDF

    /** PDFs made, stamped and annotated with PDFBox, in the Liberation Sans font PDFBox ships (it has Cyrillic). */
    static final class Pdf {
        static PDType0Font font(PDDocument document) throws Exception {
            try (InputStream in = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
                return PDType0Font.load(document, in);
            }
        }

        /** Keeps the characters the font can draw; others become "?". */
        static String clean(PDType0Font font, String value) {
            StringBuilder out = new StringBuilder();
            value.codePoints().forEach(c -> {
                String one = new String(Character.toChars(c < 32 ? ' ' : c));
                try { font.encode(one); out.append(one); } catch (Exception missing) { out.append('?'); }
            });
            return out.toString();
        }

        static List<String> wrap(String line, int width) {
            List<String> out = new ArrayList<>();
            String rest = line;
            while (rest.length() > width) {
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0) cut = width;
                out.add(rest.substring(0, cut));
                rest = rest.substring(cut).trim();
            }
            out.add(rest);
            return out;
        }

        static byte[] text(String title, List<String> lines) throws Exception {
            try (PDDocument document = new PDDocument()) {
                PDType0Font font = font(document);
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                PDPageContentStream out = new PDPageContentStream(document, page);
                float y = 790;
                List<String> all = new ArrayList<>();
                for (String line : lines) all.addAll(wrap(line, 95));
                out.beginText(); out.setFont(font, 15); out.newLineAtOffset(50, y); out.showText(clean(font, title)); out.endText();
                y -= 32;
                for (String line : all) {
                    if (y < 50) {
                        out.close();
                        page = new PDPage(PDRectangle.A4);
                        document.addPage(page);
                        out = new PDPageContentStream(document, page);
                        y = 790;
                    }
                    out.beginText(); out.setFont(font, 10.5f); out.newLineAtOffset(50, y); out.showText(clean(font, line)); out.endText();
                    y -= 15;
                }
                out.close();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                document.save(bytes);
                return bytes.toByteArray();
            }
        }

        /** Each mark: page, x, y, width, height as fractions of the page from its top left, data a PNG. */
        static byte[] stamp(byte[] pdf, JSONArray marks) throws Exception {
            try (PDDocument document = Loader.loadPDF(pdf)) {
                for (int i = 0; i < marks.length(); i++) {
                    JSONObject mark = marks.getJSONObject(i);
                    int index = mark.getInt("page");
                    if (index < 0 || index >= document.getNumberOfPages()) throw refuse(400, "page");
                    double x = mark.getDouble("x"), y = mark.getDouble("y"), w = mark.getDouble("width"), h = mark.getDouble("height");
                    if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > 1.001 || y + h > 1.001) throw refuse(400, "position");
                    PDPage page = document.getPage(index);
                    PDRectangle box = page.getMediaBox();
                    PDImageXObject image = PDImageXObject.createFromByteArray(document, Base64.getDecoder().decode(mark.getString("data")), "mark");
                    try (PDPageContentStream out = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        out.drawImage(image, (float) (box.getLowerLeftX() + x * box.getWidth()),
                                (float) (box.getLowerLeftY() + (1 - y - h) * box.getHeight()),
                                (float) (w * box.getWidth()), (float) (h * box.getHeight()));
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                document.save(bytes);
                return bytes.toByteArray();
            }
        }

        /** The document (a PDF, or an image placed on a page) with the accountant's strokes drawn in red. */
        static byte[] notes(byte[] basis, String mime, JSONArray strokes) throws Exception {
            PDDocument document;
            if ("application/pdf".equals(mime)) document = Loader.loadPDF(basis);
            else {
                document = new PDDocument();
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                PDImageXObject image = PDImageXObject.createFromByteArray(document, basis, "document");
                float scale = Math.min(PDRectangle.A4.getWidth() / image.getWidth(), PDRectangle.A4.getHeight() / image.getHeight());
                try (PDPageContentStream out = new PDPageContentStream(document, page)) {
                    out.drawImage(image, 0, PDRectangle.A4.getHeight() - image.getHeight() * scale, image.getWidth() * scale, image.getHeight() * scale);
                }
            }
            try (document) {
                for (int i = 0; i < strokes.length(); i++) {
                    JSONObject stroke = strokes.getJSONObject(i);
                    int index = Math.min(Math.max(0, stroke.optInt("page")), document.getNumberOfPages() - 1);
                    PDPage page = document.getPage(index);
                    PDRectangle box = page.getMediaBox();
                    JSONArray points = stroke.getJSONArray("points");
                    if (points.length() < 4) continue;
                    try (PDPageContentStream out = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        out.setStrokingColor(0.85f, 0.1f, 0.1f);
                        out.setLineWidth(2);
                        out.moveTo((float) (box.getLowerLeftX() + points.getDouble(0) * box.getWidth()),
                                (float) (box.getLowerLeftY() + (1 - points.getDouble(1)) * box.getHeight()));
                        for (int p = 2; p + 1 < points.length(); p += 2)
                            out.lineTo((float) (box.getLowerLeftX() + points.getDouble(p) * box.getWidth()),
                                    (float) (box.getLowerLeftY() + (1 - points.getDouble(p + 1)) * box.getHeight()));
                        out.stroke();
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                document.save(bytes);
                return bytes.toByteArray();
            }
        }
    }
}
