-- Stand-in for the book-store web service, used only for runs and tests: the full-text search
-- index of the sample book's MA03 component (instance S1), one row per paragraph of its pages.
-- make-search-db.sh turns it into full/micro/search.sqlite, which the book zip carries.
CREATE TABLE MA03_S1 (IndexID INTEGER PRIMARY KEY, InternalLink TEXT NOT NULL, Data TEXT NOT NULL);
INSERT INTO MA03_S1 VALUES (1, 'papertrell://navigatetocomponent/F1?selector=h1', 'The gate opens on a path of wet stones. Snowdrops lean against the wall, and the first bees are already at work in the crocuses.');
INSERT INTO MA03_S1 VALUES (2, 'papertrell://navigatetocomponent/F1?selector=h1', 'By the pond the frogs have started to sing. Nobody has told them it is still cold.');
INSERT INTO MA03_S1 VALUES (3, 'papertrell://navigatetocomponent/F2?selector=h1', 'The path is gold and red now. Apples lie in the grass, and the gardener rakes the leaves into heaps that the wind takes apart again by evening.');
