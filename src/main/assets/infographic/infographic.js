/*
 * Infographic pages (MA05). The app calls scrollAndHighlight(link, circleColour, textColour) when
 * a hotspot is tapped, and resetPreviousHighlight() when a link in the text was followed.
 *
 * The text of a hotspot is every element whose id or data-link equals the hotspot's link, and
 * every anchor to infograph://<link>. Colours come as "#AARRGGBB" (alpha first) or "#RRGGBB".
 */
(function () {
    var highlighted = [];

    function cssColour(colour) {
        var hex = String(colour || '').replace('#', '');
        if (hex.length === 8) {
            var a = parseInt(hex.substr(0, 2), 16) / 255;
            return 'rgba(' + parseInt(hex.substr(2, 2), 16) + ',' + parseInt(hex.substr(4, 2), 16) + ',' +
                parseInt(hex.substr(6, 2), 16) + ',' + a.toFixed(3) + ')';
        }
        if (hex.length === 6 || hex.length === 3) {
            return '#' + hex;
        }
        return colour;
    }

    function linkedElements(link) {
        var found = [];
        function add(el) {
            if (el && found.indexOf(el) < 0) {
                found.push(el);
            }
        }
        add(document.getElementById(link));
        var marked = document.querySelectorAll('[data-link]');
        for (var i = 0; i < marked.length; i++) {
            if (marked[i].getAttribute('data-link') === link) {
                add(marked[i]);
            }
        }
        var anchors = document.getElementsByTagName('a');
        var target = ('infograph://' + link).toLowerCase();
        for (var j = 0; j < anchors.length; j++) {
            var href = (anchors[j].getAttribute('href') || '').toLowerCase().replace(/\/$/, '');
            if (href === target) {
                add(anchors[j]);
            }
        }
        return found;
    }

    window.resetPreviousHighlight = function () {
        for (var i = 0; i < highlighted.length; i++) {
            var entry = highlighted[i];
            entry.element.style.backgroundColor = entry.background;
            entry.element.style.color = entry.colour;
            entry.element.className = entry.element.className.replace(/\s*infograph-highlight/g, '');
        }
        highlighted = [];
    };

    window.scrollAndHighlight = function (link, circleColour, textColour) {
        window.resetPreviousHighlight();
        var elements = linkedElements(String(link));
        for (var i = 0; i < elements.length; i++) {
            var el = elements[i];
            highlighted.push({ element: el, background: el.style.backgroundColor, colour: el.style.color });
            el.style.backgroundColor = cssColour(circleColour);
            el.style.color = cssColour(textColour);
            el.className += ' infograph-highlight';
        }
        if (elements.length > 0) {
            try {
                elements[0].scrollIntoView({ behavior: 'smooth', block: 'center' });
            } catch (e) {
                elements[0].scrollIntoView(true);
            }
        }
    };
})();
