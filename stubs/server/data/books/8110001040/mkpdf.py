#!/usr/bin/env python3
# Writes full/content/planner.pdf, the sample book's PDF (opened by its FF06 component): four pages, each
# with its own colour, title and number of beds. Run: python3 mkpdf.py (from this folder).
pages = [("Seeds", "Sow in March", (0.85, 0.93, 0.80)), ("Sprouts", "Thin in April", (0.80, 0.88, 0.97)),
         ("Flowers", "Deadhead in June", (0.98, 0.85, 0.85)), ("Harvest", "Pick in September", (0.98, 0.93, 0.75))]
objs = ["<< /Type /Catalog /Pages 2 0 R >>", None, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>"]
kids = []
for n, (title, note, (r, g, b)) in enumerate(pages, 1):
    beds = "".join("0.18 0.37 0.23 rg %d 60 40 %d re f\n" % (30 + 60 * i, 60 + 40 * i) for i in range(n))
    text = "BT /F1 36 Tf 0.12 0.24 0.15 rg 30 330 Td (%d. %s) Tj ET\nBT /F1 16 Tf 30 290 Td (%s) Tj ET\n" % (n, title, note)
    content = ("%.2f %.2f %.2f rg 0 0 300 400 re f\n" % (r, g, b)) + beds + text
    objs.append("<< /Length %d >>\nstream\n%sendstream" % (len(content), content))
    objs.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 3 0 R >> >> "
                "/Contents %d 0 R >>" % len(objs))
    kids.append("%d 0 R" % len(objs))
objs[1] = "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join(kids), len(kids))
out, offsets = "%PDF-1.4\n", []
for i, body in enumerate(objs, 1):
    offsets.append(len(out))
    out += "%d 0 obj\n%s\nendobj\n" % (i, body)
xref = len(out)
out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + "".join("%010d 00000 n \n" % o for o in offsets)
out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
open("full/content/planner.pdf", "w", encoding="latin-1").write(out)
